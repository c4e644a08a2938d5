/**
 * Runs each check group's doSetup and then its doTest, printing a PASS or FAIL line per check.
 */
class DoResolveAndClinit {

  /**
   * Check groups report through reportPassIf, which bumps one of these counters and prints a PASS
   * or FAIL line; main calls runGroups and then prints the totals. The counters are static and
   * never reset, so a second runGroups in the same JVM adds to them. For that reason callers
   * compare the values before and after a run.
   */
  static int passed;
  static int failed;

  /**
   * Exits with status 1 when any check failed.
   */
  public static void main(String[] args) {
    runGroups();
    System.out.println(passed + " passed, " + failed + " failed");
    if (failed > 0) {
      System.exit(1);
    }
  }

  /**
   * The order matters: a class initialized by one group stays initialized for the next.
   */
  static void runGroups() {
    DoInstanceOf.doSetup();
    DoInstanceOf.doTest();
    DoInvokeStatic.doSetup();
    DoInvokeStatic.doTest();
    DoInvokeVirtual.doSetup();
    DoInvokeVirtual.doTest();
    DoInvokeInterface.doSetup();
    DoInvokeInterface.doTest();
    DoMultiANewArray.doSetup();
    DoMultiANewArray.doTest();
  }

  static void reportPassIf(String label, boolean passed) {
    if (passed) {
      // The parameter passed hides the field, so the class name is needed to reach the counter.
      DoResolveAndClinit.passed++;
      System.out.println("PASS: " + label);
    } else {
      DoResolveAndClinit.failed++;
      System.out.println("FAIL: " + label);
    }
  }

  static void reportPassIf(String label, boolean value, boolean expected) {
    reportPassIf(label, value == expected);
  }
}
