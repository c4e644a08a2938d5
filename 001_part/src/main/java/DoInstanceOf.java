/**
 * Runs instanceof checks against three small classes and reports each outcome. doSetup must run
 * first: it creates a DoInstanceOfResolved, so that class is loaded and initialized, and then
 * hands compileItems to CompilerTest.main. doTest then passes each result with its expected value
 * to DoResolveAndClinit.reportPassIf. The three do methods share no state; each one only returns
 * whether its argument is an instance of one class. A null argument therefore always yields false,
 * and an instance of a subclass yields true.
 */
class DoInstanceOf {

  /**
   * JVM method descriptors of the three checks; each one takes an Object and returns a boolean
   * (Z).
   */
  final static String[] compileItems = {
    "DoInstanceOf.doResolved(Ljava/lang/Object;)Z",
    "DoInstanceOf.doUnresolved(Ljava/lang/Object;)Z",
    "DoInstanceOf.doUnresolvedNull(Ljava/lang/Object;)Z",
  };
  
  public static void doSetup() {
    // The new instance is discarded, but creating it initializes the class before the compile
    // step; setup never touches the Unresolved classes.
    new DoInstanceOfResolved();
    CompilerTest.main(compileItems);
  }
  
  public static void doTest() {

    Object unexpectedObject = new Object();

    DoResolveAndClinit.reportPassIf("InstanceOfResolved(NULL)",
        doResolved(null), false);
    DoResolveAndClinit.reportPassIf("InstanceOfResolved(Invalid)",
        doResolved(unexpectedObject), false);    
    DoResolveAndClinit.reportPassIf("InstanceOfResolved(Valid)",
        doResolved(new DoInstanceOfResolved()), true);
    DoResolveAndClinit.reportPassIf("InstanceOfResolved(Valid + Guess)",
        doResolved(new DoInstanceOfResolved()), true);
    DoResolveAndClinit.reportPassIf("InstanceOfResolved(ValidSubClass)",
        doResolved(new DoInstanceOfResolved2()), true);
    DoResolveAndClinit.reportPassIf("InstanceOfResolved(ValidSubClass + Guess)",
        doResolved(new DoInstanceOfResolved2()), true);
    // DoInstanceOfUnresolvedNull is tested only with null, so no instance of it is ever created
    // here.
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolvedNull(NULL, unresolved)",
        doUnresolvedNull(null), false);    
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(Invalid, unresolved)",
        doUnresolved(unexpectedObject), false);    
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(NULL, resolved)",
        doUnresolved(null), false);    
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(Invalid, resolved)",
        doUnresolved(unexpectedObject), false);    
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(Valid, resolved)",
        doUnresolved(new DoInstanceOfUnresolved()), true);
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(Valid + Guess, resolved)",
        doUnresolved(new DoInstanceOfUnresolved()), true);
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(ValidSubClass, resolved)",
        doUnresolved(new DoInstanceOfUnresolved2()), true);
    DoResolveAndClinit.reportPassIf("InstanceOfUnresolved(ValidSubClass + Guess, resolved)",
        doUnresolved(new DoInstanceOfUnresolved2()), true);
    
  }

  static boolean doResolved(Object o) {
  	return o instanceof DoInstanceOfResolved;
  }

  static boolean doUnresolved(Object o) {
  	return o instanceof DoInstanceOfUnresolved;
  }

  static boolean doUnresolvedNull(Object o) {
  	return o instanceof DoInstanceOfUnresolvedNull;
  }
  
}
