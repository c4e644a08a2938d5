/**
 * A subclass, so its instances also pass the DoInstanceOfUnresolved check.
 */
class DoInstanceOfUnresolved2 extends DoInstanceOfUnresolved {}
