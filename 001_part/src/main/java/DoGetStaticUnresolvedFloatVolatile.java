/**
 * Prints a line once the class is initialized; its volatile static float starts at 0.0f.
 */
class DoGetStaticUnresolvedFloatVolatile {
  static {
    System.out.println("\tDoGetStaticUnresolvedFloatVolatile.<clinit>()");
  }

  public static volatile float staticField;
}
