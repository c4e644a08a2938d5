/**
 * Prints a line once the class is initialized; its volatile static long starts at 0L.
 */
class DoGetStaticUnresolvedLongVolatile {
  static {
    System.out.println("\tDoGetStaticUnresolvedLongVolatile.<clinit>()");
  }

  public static volatile long staticField;
}
