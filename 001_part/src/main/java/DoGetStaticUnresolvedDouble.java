/**
 * Prints a line once the class is initialized; its static double starts at 0.0.
 */
class DoGetStaticUnresolvedDouble {
  static {
    System.out.println("\tDoGetStaticUnresolvedDouble.<clinit>()");
  }

  public static double staticField;
}
