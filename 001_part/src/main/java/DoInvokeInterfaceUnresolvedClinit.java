/**
 * Interface with a single method returning a value of this type.
 */
interface DoInvokeInterfaceUnresolvedClinit {
  DoInvokeInterfaceUnresolvedClinit interfaceMethod();  
}
