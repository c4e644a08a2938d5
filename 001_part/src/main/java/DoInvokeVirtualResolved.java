/**
 * virtualMethod returns its receiver, so calls can chain on one object.
 */
class DoInvokeVirtualResolved {
  DoInvokeVirtualResolved virtualMethod() {
    return this;
  }
}
