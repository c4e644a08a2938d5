/**
 * Prints a line once the class is initialized; its volatile static double starts at 0.0.
 */
class DoGetStaticResolvedClinitedDoubleVolatile {
  static {
    System.out.println("\tDoGetStaticResolvedClinitedDoubleVolatile.<clinit>()");
  }

  public static volatile double staticField;
}
