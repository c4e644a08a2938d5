/**
 * Each staticMethod call returns a new instance; the class has no static initializer.
 */
class DoInvokeStaticUnresolved {
  static DoInvokeStaticUnresolved staticMethod() {
    return new DoInvokeStaticUnresolved();
  }
}
