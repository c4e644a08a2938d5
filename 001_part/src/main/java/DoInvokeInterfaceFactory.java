/**
 * Each call returns a new object implementing the interface; interfaceMethod returns the object.
 */
class DoInvokeInterfaceFactory {
  /**
   * Callers get instances typed only by the four interfaces, since the implementing classes are
   * private and nested. Each call constructs a new object. The first construction of
   * ResolvedClinit or UnresolvedClinit initializes that class and prints its line; later calls
   * print nothing. Each interfaceMethod returns its receiver, so a call through the interface
   * gives back the same object.
   */
  static DoInvokeInterfaceResolved getResolved() {
    return new Resolved();
  }

  static DoInvokeInterfaceUnresolved getUnresolved() {
    return new Unresolved();
  }

  static DoInvokeInterfaceResolvedClinit getResolvedClinit() {
    return new ResolvedClinit();
  }

  static DoInvokeInterfaceUnresolvedClinit getUnresolvedClinit() {
    return new UnresolvedClinit();
  }

  // One class per interface: the four interfaceMethods differ only in return type.
  private static class Resolved implements DoInvokeInterfaceResolved {
    public DoInvokeInterfaceResolved interfaceMethod() {
      return this;
    }
  }

  private static class Unresolved implements DoInvokeInterfaceUnresolved {
    public DoInvokeInterfaceUnresolved interfaceMethod() {
      return this;
    }
  }

  private static class ResolvedClinit implements DoInvokeInterfaceResolvedClinit {
    static {
      System.out.println("\tDoInvokeInterfaceFactory$ResolvedClinit.<clinit>()");
    }

    public DoInvokeInterfaceResolvedClinit interfaceMethod() {
      return this;
    }
  }

  private static class UnresolvedClinit implements DoInvokeInterfaceUnresolvedClinit {
    static {
      System.out.println("\tDoInvokeInterfaceFactory$UnresolvedClinit.<clinit>()");
    }

    public DoInvokeInterfaceUnresolvedClinit interfaceMethod() {
      return this;
    }
  }
}
