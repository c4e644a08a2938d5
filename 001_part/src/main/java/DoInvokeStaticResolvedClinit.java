/**
 * The first staticMethod call initializes the class, so its line prints once before the first
 * instance is returned.
 */
class DoInvokeStaticResolvedClinit {
  static {
    // The printed line shows in the output when this class is initialized.
    System.out.println("\tDoInvokeStaticResolvedClinit.<clinit>()");
  }

  static DoInvokeStaticResolvedClinit staticMethod() {
    return new DoInvokeStaticResolvedClinit();
  }
}
