/**
 * Prints a line once the class is initialized; its static double starts at 0.0.
 */
class DoGetStaticResolvedDouble {
  static {
    System.out.println("\tDoGetStaticResolvedDouble.<clinit>()");
  }

  public static double staticField;
}
