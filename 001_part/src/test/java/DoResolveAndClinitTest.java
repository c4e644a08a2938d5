/*
 * Each test snapshots the static counters of DoResolveAndClinit before acting and checks only the
 * change, since earlier runs in the same JVM leave them nonzero. out swaps System.out for an
 * in-memory stream around a runnable and returns what was printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class DoResolveAndClinitTest {

  private static String out(Runnable r) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      r.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  @Test
  public void allChecksRunAndPass() {
    int passed = DoResolveAndClinit.passed;
    int failed = DoResolveAndClinit.failed;
    DoResolveAndClinit.runGroups();
    assertEquals(38, DoResolveAndClinit.passed - passed);
    assertEquals(failed, DoResolveAndClinit.failed);
  }

  @Test
  public void mismatchCountsAsFail() {
    int passed = DoResolveAndClinit.passed;
    int failed = DoResolveAndClinit.failed;
    String s = out(() -> DoResolveAndClinit.reportPassIf("x", true, false));
    assertEquals("FAIL: x" + System.lineSeparator(), s);
    assertEquals(passed, DoResolveAndClinit.passed);
    assertEquals(failed + 1, DoResolveAndClinit.failed);
  }

  @Test
  public void compilerTestReportsBadItems() {
    // "noDot" fails the split because it has no parenthesis; the second item loads its class but
    // names no declared method.
    String s = out(() -> CompilerTest.main(new String[] {"noDot", "DoInstanceOf.nope()V"}));
    assertTrue(s, s.contains("\tCompilerTest: error: noDot: "));
    assertTrue(s, s.contains("\tCompilerTest: error: DoInstanceOf.nope()V: no such method"));
  }
}
