/**
 * Prints a line once the class is initialized; its static float starts at 0.0f.
 */
class DoGetStaticResolvedFloat {
  static {
    System.out.println("\tDoGetStaticResolvedFloat.<clinit>()");
  }

  public static float staticField;
}
