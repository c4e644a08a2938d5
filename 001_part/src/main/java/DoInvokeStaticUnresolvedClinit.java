/**
 * Calling staticMethod first initializes the class, printing its line once, then returns a new
 * instance on every call.
 */
class DoInvokeStaticUnresolvedClinit {
  static {
    // The printed line shows in the output when this class is initialized.
    System.out.println("\tDoInvokeStaticUnresolvedClinit.<clinit>()");
  }

  static DoInvokeStaticUnresolvedClinit staticMethod() {
    return new DoInvokeStaticUnresolvedClinit();
  }
}
