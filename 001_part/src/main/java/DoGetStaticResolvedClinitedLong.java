/**
 * Prints a line once the class is initialized; its static long starts at 0L.
 */
class DoGetStaticResolvedClinitedLong {
  static {
    System.out.println("\tDoGetStaticResolvedClinitedLong.<clinit>()");
  }

  public static long staticField;
}
