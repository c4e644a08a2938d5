/**
 * Prints a line once the class is initialized; its volatile static long starts at 0L.
 */
class DoGetStaticResolvedClinitedLongVolatile {
  static {
    System.out.println("\tDoGetStaticResolvedClinitedLongVolatile.<clinit>()");
  }

  public static volatile long staticField;
}
