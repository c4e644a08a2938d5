/**
 * First construction initializes the class and prints; after that virtualMethod returns the same
 * receiver.
 */
class DoInvokeVirtualUnresolvedClinit {
  static {
    // The printed line shows in the output when this class is initialized.
    System.out.println("\tDoInvokeVirtualUnresolvedClinit.<clinit>()");
  }

  DoInvokeVirtualUnresolvedClinit virtualMethod() {
    return this;
  }
}
