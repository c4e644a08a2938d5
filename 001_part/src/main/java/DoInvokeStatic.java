/**
 * Calls staticMethod on four classes through small wrappers and reports whether each call returns
 * a non-null instance of its class. doSetup calls DoInvokeStaticResolved.staticMethod, which
 * initializes that class, then prints a line about DoInvokeStaticResolvedClinit and hands
 * compileItems to CompilerTest.main; doTest runs after setup. This class first reaches the
 * Unresolved and UnresolvedClinit classes in doTest, each through two identical calls.
 */
class DoInvokeStatic {

  /**
   * Descriptors of the four wrappers; each one takes no arguments (the empty parentheses) and
   * returns an object.
   */
  final static String[] compileItems = {
    "DoInvokeStatic.doResolved()LDoInvokeStaticResolved;",
    "DoInvokeStatic.doUnresolved()LDoInvokeStaticUnresolved;",
    "DoInvokeStatic.doResolvedClinit()LDoInvokeStaticResolvedClinit;",
    "DoInvokeStatic.doUnresolvedClinit()LDoInvokeStaticUnresolvedClinit;",
  };
  
  /**
   * Always returns null, which gives doSetup a typed local for its instanceof.
   */
  static DoInvokeStaticResolvedClinit getNullObject() {
    return null;
  }
    
  public static void doSetup() {
    new Object();
    DoInvokeStaticResolved.staticMethod();
    
    DoInvokeStaticResolvedClinit nullObject = getNullObject();    
    // The local is null, so instanceof is false and the message ends in true. instanceof refers to
    // the class but is not one of the actions that initialize it.
    System.out.println("\tDoInvokeStatic: Forcing resolution of ResolvedClinit: " + ! (nullObject instanceof DoInvokeStaticResolvedClinit));

    CompilerTest.main(compileItems);
  }

  public static void doTest() {

    DoInvokeStaticResolved rtn;
    DoInvokeStaticUnresolved rtnUnresolved;
    DoInvokeStaticResolvedClinit rtnResolvedClinit;
    DoInvokeStaticUnresolvedClinit rtnUnresolvedClinit;

    rtn = doResolved();
    DoResolveAndClinit.reportPassIf("DoInvokeStaticResolved()",
        rtn != null
        && rtn instanceof DoInvokeStaticResolved);

    rtnUnresolved = doUnresolved();
    DoResolveAndClinit.reportPassIf("DoInvokeStaticUnresolved(unresolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoInvokeStaticUnresolved);

    rtnUnresolved = doUnresolved();
    DoResolveAndClinit.reportPassIf("DoInvokeStaticUnresolved(resolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoInvokeStaticUnresolved);

    rtnResolvedClinit = doResolvedClinit();
    DoResolveAndClinit.reportPassIf("DoInvokeStaticResolvedClinit()",
        rtnResolvedClinit != null
        && rtnResolvedClinit instanceof DoInvokeStaticResolvedClinit);

    rtnUnresolvedClinit = doUnresolvedClinit();
    DoResolveAndClinit.reportPassIf("DoInvokeStaticUnresolvedClinit(unresolved, !clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoInvokeStaticUnresolvedClinit);

    rtnUnresolvedClinit = doUnresolvedClinit();
    DoResolveAndClinit.reportPassIf("DoInvokeStaticUnresolvedClinit(resolved, clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoInvokeStaticUnresolvedClinit);

  }

  static DoInvokeStaticResolved doResolved() {
  	return DoInvokeStaticResolved.staticMethod();
  }

  static DoInvokeStaticUnresolved doUnresolved() {
  	return DoInvokeStaticUnresolved.staticMethod();
  }

  static DoInvokeStaticResolvedClinit doResolvedClinit() {
    return DoInvokeStaticResolvedClinit.staticMethod();
  }

  static DoInvokeStaticUnresolvedClinit doUnresolvedClinit() {
    return DoInvokeStaticUnresolvedClinit.staticMethod();
  }
}
