/**
 * Class whose constructor prints a line each time an instance is made.
 */
class DoMultiANewArrayResolved {
  DoMultiANewArrayResolved() {
    System.out.println("\tDoMultiANewArrayResolved.<init>()");
  }

}
