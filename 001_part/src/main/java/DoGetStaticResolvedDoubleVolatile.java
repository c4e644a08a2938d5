/**
 * Prints a line once the class is initialized; its volatile static double starts at 0.0.
 */
class DoGetStaticResolvedDoubleVolatile {
  static {
    System.out.println("\tDoGetStaticResolvedDoubleVolatile.<clinit>()");
  }

  public static volatile double staticField;
}
