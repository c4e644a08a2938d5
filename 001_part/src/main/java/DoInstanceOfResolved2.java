/**
 * A subclass, so its instances also pass the DoInstanceOfResolved check.
 */
class DoInstanceOfResolved2 extends DoInstanceOfResolved {}
