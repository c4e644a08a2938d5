/*
 * main passes each argument to find, which splits it into a class name, a method name and a
 * descriptor. It loads the class without initializing it and compares each declared method's name
 * and descriptor, built by descriptor, against the item. Every outcome, bad input and load
 * failures included, comes back as one line of text, so no item stops the run.
 */
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Looks up the methods named by "Class.method(descriptor)" items without initializing their
 * classes, printing one line per item.
 */
class CompilerTest {

  static void main(String[] items) {
    for (String item : items) {
      System.out.println("\tCompilerTest: " + find(item));
    }
  }

  private static String find(String item) {
    int paren = item.indexOf('(');
    // Searching backward from the parenthesis keeps dots inside the descriptor out of the split;
    // for "DoInstanceOf.nope()V" paren is 17 and dot is 12, giving name "nope" and descriptor
    // "()V".
    int dot = paren < 0 ? -1 : item.lastIndexOf('.', paren);
    if (dot < 0) {
      return "error: " + item + ": expected Class.method(descriptor)";
    }
    String name = item.substring(dot + 1, paren);
    String descriptor = item.substring(paren);
    try {
      // false: load without initializing, so no <clinit> runs here.
      Class<?> c = Class.forName(item.substring(0, dot), false, CompilerTest.class.getClassLoader());
      for (Method m : c.getDeclaredMethods()) {
        // The match must be exact on the return type as well, and inherited methods never match
        // because only declared ones are scanned.
        if (m.getName().equals(name) && descriptor(m).equals(descriptor)) {
          // Compiling is the JIT's own work; this JVM offers no call to request it.
          return "found " + item;
        }
      }
      return "error: " + item + ": no such method";
    } catch (ClassNotFoundException | LinkageError e) {
      return "error: " + item + ": " + e;
    }
  }

  /**
   * The JVM descriptor of m, e.g. "(II)[[LDoMultiANewArrayResolved;".
   */
  private static String descriptor(Method m) {
    return MethodType.methodType(m.getReturnType(), m.getParameterTypes())
        .toMethodDescriptorString();
  }
}
