/**
 * Calls virtualMethod through four receiver types and reports whether each call returns a non-null
 * object of that type. doSetup creates a plain Object, calls virtualMethod once on
 * DoInvokeVirtualFactory.getResolved(), and then hands compileItems to CompilerTest.main; doTest
 * runs after setup. Each do method returns its argument's virtualMethod result unchanged, so a
 * null argument ends in a NullPointerException. Each case other than the first two resolved ones
 * runs twice under two labels.
 */
class DoInvokeVirtual {
  /**
   * Descriptors of the four wrappers; each one takes and returns the same reference type.
   */
  final static String[] compileItems = {
    "DoInvokeVirtual.doResolved(LDoInvokeVirtualResolved;)LDoInvokeVirtualResolved;",
    "DoInvokeVirtual.doUnresolved(LDoInvokeVirtualUnresolved;)LDoInvokeVirtualUnresolved;",
    "DoInvokeVirtual.doResolvedClinit(LDoInvokeVirtualResolvedClinit;)LDoInvokeVirtualResolvedClinit;",
    "DoInvokeVirtual.doUnresolvedClinit(LDoInvokeVirtualUnresolvedClinit;)LDoInvokeVirtualUnresolvedClinit;",
  };

  static DoInvokeVirtualResolvedClinit getNullObject() {
    return null;
  }

  public static void doSetup() {
    new Object();
    // Only the Resolved type is used before compilation; this class first reaches the other three
    // in doTest.
    DoInvokeVirtualFactory.getResolved().virtualMethod();
    CompilerTest.main(compileItems);    
  }

  public static void doTest() {

    DoInvokeVirtualResolved rtn;
    DoInvokeVirtualUnresolved rtnUnresolved;
    DoInvokeVirtualResolvedClinit rtnResolvedClinit;
    DoInvokeVirtualUnresolvedClinit rtnUnresolvedClinit;

    rtn = doResolved(DoInvokeVirtualFactory.getResolved());
    DoResolveAndClinit.reportPassIf("DoInvokeVirtualResolved()",
        rtn != null
        && rtn instanceof DoInvokeVirtualResolved);

    // Labelled unresolved; the next test makes the identical call and labels it resolved.
    rtnUnresolved = doUnresolved(DoInvokeVirtualFactory.getUnresolved());
    DoResolveAndClinit.reportPassIf("DoInvokeVirtualUnresolved(unresolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoInvokeVirtualUnresolved);

    rtnUnresolved = doUnresolved(DoInvokeVirtualFactory.getUnresolved());
    DoResolveAndClinit.reportPassIf("DoInvokeVirtualUnresolved(resolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoInvokeVirtualUnresolved);

    rtnResolvedClinit = doResolvedClinit(DoInvokeVirtualFactory.getResolvedClinit());
    DoResolveAndClinit.reportPassIf("DoInvokeVirtualResolvedClinit()",
        rtnResolvedClinit != null
        && rtnResolvedClinit instanceof DoInvokeVirtualResolvedClinit);

    // These two runs differ only in their labels, which mark the class as not yet initialized and
    // then initialized.
    rtnUnresolvedClinit = doUnresolvedClinit(DoInvokeVirtualFactory.getUnresolvedClinit());
    DoResolveAndClinit.reportPassIf("DoInvokeVirtualUnresolvedClinit(unresolved, !clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoInvokeVirtualUnresolvedClinit);

    rtnUnresolvedClinit = doUnresolvedClinit(DoInvokeVirtualFactory.getUnresolvedClinit());
    DoResolveAndClinit.reportPassIf("DoInvokeVirtualUnresolvedClinit(resolved, clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoInvokeVirtualUnresolvedClinit);

  }

  static DoInvokeVirtualResolved doResolved(DoInvokeVirtualResolved o) {
  	return o.virtualMethod();
  }

  static DoInvokeVirtualUnresolved doUnresolved(DoInvokeVirtualUnresolved o) {
  	return o.virtualMethod();
  }

  static DoInvokeVirtualResolvedClinit doResolvedClinit(DoInvokeVirtualResolvedClinit o) {
    return o.virtualMethod();
  }

  static DoInvokeVirtualUnresolvedClinit doUnresolvedClinit(DoInvokeVirtualUnresolvedClinit o) {
    return o.virtualMethod();
  }

}
