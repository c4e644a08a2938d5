/**
 * virtualMethod returns its receiver; no static initializer code runs here.
 */
class DoInvokeVirtualUnresolved {
  DoInvokeVirtualUnresolved virtualMethod() {
    return this;
  }
}
