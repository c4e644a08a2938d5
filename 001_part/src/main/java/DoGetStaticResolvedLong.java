/**
 * Prints a line once the class is initialized; its static long starts at 0L.
 */
class DoGetStaticResolvedLong {
  static {
    System.out.println("\tDoGetStaticResolvedLong.<clinit>()");
  }

  public static long staticField;
}
