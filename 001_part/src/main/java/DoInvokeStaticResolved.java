/**
 * Each staticMethod call returns a new instance; no static initializer code runs here.
 */
class DoInvokeStaticResolved {
  static DoInvokeStaticResolved staticMethod() {
    return new DoInvokeStaticResolved();
  }
}
