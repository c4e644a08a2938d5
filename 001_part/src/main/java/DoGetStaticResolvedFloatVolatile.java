/**
 * Prints a line once the class is initialized; its volatile static float starts at 0.0f.
 */
class DoGetStaticResolvedFloatVolatile {
  static {
    System.out.println("\tDoGetStaticResolvedFloatVolatile.<clinit>()");
  }

  public static volatile float staticField;
}
