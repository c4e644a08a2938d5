/**
 * Prints a line once the class is initialized; its volatile static double starts at 0.0.
 */
class DoGetStaticUnresolvedDoubleVolatile {
  static {
    System.out.println("\tDoGetStaticUnresolvedDoubleVolatile.<clinit>()");
  }

  public static volatile double staticField;
}
