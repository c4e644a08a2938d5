/**
 * Prints a line once the class is initialized; its volatile static long starts at 0L.
 */
class DoGetStaticResolvedLongVolatile {
  static {
    System.out.println("\tDoGetStaticResolvedLongVolatile.<clinit>()");
  }

  public static volatile long staticField;
}
