/**
 * Prints a line once the class is initialized; its static float starts at 0.0f.
 */
class DoGetStaticResolvedClinitedFloat {
  static {
    System.out.println("\tDoGetStaticResolvedClinitedFloat.<clinit>()");
  }

  public static float staticField;
}
