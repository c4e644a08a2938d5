/**
 * The line prints once, at first construction; virtualMethod then just returns the receiver.
 */
class DoInvokeVirtualResolvedClinit {
  static {
    // The printed line shows in the output when this class is initialized.
    System.out.println("\tDoInvokeVirtualResolvedClinit.<clinit>()");
  }

  DoInvokeVirtualResolvedClinit virtualMethod() {
    return this;
  }
}
