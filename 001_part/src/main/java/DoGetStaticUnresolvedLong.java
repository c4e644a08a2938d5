/**
 * Prints a line once the class is initialized; its static long starts at 0L.
 */
class DoGetStaticUnresolvedLong {
  static {
    System.out.println("\tDoGetStaticUnresolvedLong.<clinit>()");
  }

  public static long staticField;
}
