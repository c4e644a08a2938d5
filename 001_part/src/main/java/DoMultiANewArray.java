/**
 * Builds two-dimensional arrays of four element classes and reports whether each one comes back
 * non-null with the right array type. doSetup constructs a DoMultiANewArrayResolved, whose
 * constructor prints a line, then prints a line about DoMultiANewArrayResolvedClinit and hands
 * compileItems to CompilerTest.main; doTest runs after setup. Every test asks for 5 by 3, so each
 * result holds five inner arrays of three null elements.
 */
class DoMultiANewArray {

  /**
   * Descriptors of the four builders: two ints in (II), and a two-dimensional array of the element
   * class out.
   */
  final static String[] compileItems = {
    "DoMultiANewArray.doResolved(II)[[LDoMultiANewArrayResolved;",
    "DoMultiANewArray.doUnresolved(II)[[LDoMultiANewArrayUnresolved;",
    "DoMultiANewArray.doResolvedClinit(II)[[LDoMultiANewArrayResolvedClinit;",
    "DoMultiANewArray.doUnresolvedClinit(II)[[LDoMultiANewArrayUnresolvedClinit;",
  };
  
  static DoMultiANewArrayResolvedClinit getNullObject() {
    return null;
  }

  public static void doSetup() {
    new Object();
    new DoMultiANewArrayResolved();
    
    DoMultiANewArrayResolvedClinit nullObject = getNullObject();      
    // nullObject is null, so instanceof is false and the message ends in true; no constructor of
    // that class runs.
    System.out.println("\tDoMultiANewArrayNew: Forcing resolution of ResolvedClinit: " + ! (nullObject instanceof DoMultiANewArrayResolvedClinit));    

    CompilerTest.main(compileItems);
  }

  public static void doTest() {

    DoMultiANewArrayResolved[][] rtn;
    DoMultiANewArrayUnresolved[][] rtnUnresolved;
    DoMultiANewArrayResolvedClinit[][] rtnResolvedClinit;
    DoMultiANewArrayUnresolvedClinit[][] rtnUnresolvedClinit;

    rtn = doResolved(5, 3);
    DoResolveAndClinit.reportPassIf("DoMultiANewArrayResolved()",
        rtn != null
        && rtn instanceof DoMultiANewArrayResolved[][]);

    rtnUnresolved = doUnresolved(5, 3);
    DoResolveAndClinit.reportPassIf("DoMultiANewArrayUnresolved(unresolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoMultiANewArrayUnresolved[][]);

    rtnUnresolved = doUnresolved(5, 3);
    DoResolveAndClinit.reportPassIf("DoMultiANewArrayUnresolved(resolved)",
        rtnUnresolved != null
        && rtnUnresolved instanceof DoMultiANewArrayUnresolved[][]);

    rtnResolvedClinit = doResolvedClinit(5, 3);
    DoResolveAndClinit.reportPassIf("DoMultiANewArrayResolvedClinit()",
        rtnResolvedClinit != null
        && rtnResolvedClinit instanceof DoMultiANewArrayResolvedClinit[][]);

    rtnUnresolvedClinit = doUnresolvedClinit(5, 3);
    DoResolveAndClinit.reportPassIf("DoMultiANewArrayUnresolvedClinit(unresolved, !clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoMultiANewArrayUnresolvedClinit[][]);

    rtnUnresolvedClinit = doUnresolvedClinit(5, 3);
    DoResolveAndClinit.reportPassIf("DoMultiANewArrayUnresolvedClinit(resolved, clinit)",
        rtnUnresolvedClinit != null
        && rtnUnresolvedClinit instanceof DoMultiANewArrayUnresolvedClinit[][]);    

  }

  /**
   * Both sizes must be non-negative, or a NegativeArraySizeException is thrown; creating the array
   * runs no constructor for its elements.
   */
  static DoMultiANewArrayResolved[][] doResolved(int a, int b) {
  	return new DoMultiANewArrayResolved[a][b];
  }

  static DoMultiANewArrayUnresolved[][] doUnresolved(int a, int b) {
  	return new DoMultiANewArrayUnresolved[a][b];
  }

  static DoMultiANewArrayResolvedClinit[][] doResolvedClinit(int a, int b) {
    return new DoMultiANewArrayResolvedClinit[a][b];
  }

  static DoMultiANewArrayUnresolvedClinit[][] doUnresolvedClinit(int a, int b) {
    return new DoMultiANewArrayUnresolvedClinit[a][b];
  }

}
