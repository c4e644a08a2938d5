/**
 * Creating an array of this class does not initialize it.
 */
class DoMultiANewArrayUnresolvedClinit {
  static {
    // The printed line shows in the output when this class is initialized.
    System.out.println("\tDoMultiANewArrayUnresolvedClinit.<clinit>()");
  }
}
