/**
 * Each call returns a new object, so the caller never has to name the class itself.
 */
class DoInvokeVirtualFactory {
  /**
   * Each factory constructs one of the four DoInvokeVirtual classes; the first construction of a
   * Clinit variant initializes that class, so its static initializer prints at that moment.
   */
  static DoInvokeVirtualResolved getResolved() {
    return new DoInvokeVirtualResolved();
  }

  static DoInvokeVirtualUnresolved getUnresolved() {
    return new DoInvokeVirtualUnresolved();
  }

  static DoInvokeVirtualResolvedClinit getResolvedClinit() {
    return new DoInvokeVirtualResolvedClinit();
  }

  static DoInvokeVirtualUnresolvedClinit getUnresolvedClinit() {
    return new DoInvokeVirtualUnresolvedClinit();
  }
}
