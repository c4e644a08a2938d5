/**
 * Prints a line once the class is initialized; its static float starts at 0.0f.
 */
class DoGetStaticUnresolvedFloat {
  static {
    System.out.println("\tDoGetStaticUnresolvedFloat.<clinit>()");
  }

  public static float staticField;
}
