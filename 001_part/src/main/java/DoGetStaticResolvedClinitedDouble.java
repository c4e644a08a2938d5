/**
 * Prints a line once the class is initialized; its static double starts at 0.0.
 */
class DoGetStaticResolvedClinitedDouble {
  static {
    System.out.println("\tDoGetStaticResolvedClinitedDouble.<clinit>()");
  }

  public static double staticField;
}
