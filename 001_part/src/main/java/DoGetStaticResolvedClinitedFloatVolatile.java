/**
 * Prints a line once the class is initialized; its volatile static float starts at 0.0f.
 */
class DoGetStaticResolvedClinitedFloatVolatile {
  static {
    System.out.println("\tDoGetStaticResolvedClinitedFloatVolatile.<clinit>()");
  }

  public static volatile float staticField;
}
