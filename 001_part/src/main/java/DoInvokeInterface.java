/**
 * Calls interfaceMethod through four interface types and reports whether each call returns a
 * non-null object of that type. doSetup creates a plain Object, calls interfaceMethod once on the
 * object from DoInvokeInterfaceFactory.getResolved, and then hands compileItems to
 * CompilerTest.main; doTest runs after setup. Each do method returns its argument's
 * interfaceMethod result unchanged, so a null argument ends in a NullPointerException.
 */
class DoInvokeInterface {

  /**
   * Descriptors of the four forwarding methods; each one takes and returns the same interface
   * type.
   */
  final static String[] compileItems = {
    "DoInvokeInterface.doResolved(LDoInvokeInterfaceResolved;)LDoInvokeInterfaceResolved;",
    "DoInvokeInterface.doUnresolved(LDoInvokeInterfaceUnresolved;)LDoInvokeInterfaceUnresolved;",
    "DoInvokeInterface.doResolvedClinit(LDoInvokeInterfaceResolvedClinit;)LDoInvokeInterfaceResolvedClinit;",
    "DoInvokeInterface.doUnresolvedClinit(LDoInvokeInterfaceUnresolvedClinit;)LDoInvokeInterfaceUnresolvedClinit;",
  };
  
  public static void doSetup() {
    new Object();
    // Only the Resolved interface is called before compilation; this class first uses the
    // Unresolved and Clinit types in doTest.
    DoInvokeInterfaceFactory.getResolved().interfaceMethod();
    CompilerTest.main(compileItems);
  }

  public static void doTest() {

    DoInvokeInterfaceResolved rtn;
    DoInvokeInterfaceUnresolved rtnUnresolved;
    DoInvokeInterfaceResolvedClinit rtnResolvedClinit;
    DoInvokeInterfaceUnresolvedClinit rtnUnresolvedClinit;

    rtn = doResolved(DoInvokeInterfaceFactory.getResolved());
    DoResolveAndClinit.reportPassIf("DoInvokeInterfaceResolved()",
        rtn != null
        && rtn instanceof DoInvokeInterfaceResolved);

    // This call runs twice with the same input; only the label changes, naming the first run
    // unresolved and the second resolved.
    rtnUnresolved = doUnresolved(DoInvokeInterfaceFactory.getUnresolved());
    DoResolveAndClinit.reportPassIf("DoInvokeInterfaceUnresolved(unresolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoInvokeInterfaceUnresolved);

    rtnUnresolved = doUnresolved(DoInvokeInterfaceFactory.getUnresolved());
    DoResolveAndClinit.reportPassIf("DoInvokeInterfaceUnresolved(resolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoInvokeInterfaceUnresolved);

    rtnResolvedClinit = doResolvedClinit(DoInvokeInterfaceFactory.getResolvedClinit());
    DoResolveAndClinit.reportPassIf("DoInvokeInterfaceResolvedClinit()",
        rtnResolvedClinit != null
        && rtnResolvedClinit instanceof DoInvokeInterfaceResolvedClinit);

    // These two runs are also identical except for the label, which marks them as before and after
    // class initialization.
    rtnUnresolvedClinit = doUnresolvedClinit(DoInvokeInterfaceFactory.getUnresolvedClinit());
    DoResolveAndClinit.reportPassIf("DoInvokeInterfaceUnresolvedClinit(unresolved, !clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoInvokeInterfaceUnresolvedClinit);

    rtnUnresolvedClinit = doUnresolvedClinit(DoInvokeInterfaceFactory.getUnresolvedClinit());
    DoResolveAndClinit.reportPassIf("DoInvokeInterfaceUnresolvedClinit(resolved, clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoInvokeInterfaceUnresolvedClinit);    

  }
  
  static DoInvokeInterfaceResolved doResolved(DoInvokeInterfaceResolved o) {
  	return o.interfaceMethod();
  }

  static DoInvokeInterfaceUnresolved doUnresolved(DoInvokeInterfaceUnresolved o) {
  	return o.interfaceMethod();
  }

  static DoInvokeInterfaceResolvedClinit doResolvedClinit(DoInvokeInterfaceResolvedClinit o) {
    return o.interfaceMethod();
  }

  static DoInvokeInterfaceUnresolvedClinit doUnresolvedClinit(DoInvokeInterfaceUnresolvedClinit o) {
    return o.interfaceMethod();
  }

}
