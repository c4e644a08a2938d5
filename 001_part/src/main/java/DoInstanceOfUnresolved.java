/**
 * Empty class used as the target type of the other instanceof check.
 */
class DoInstanceOfUnresolved {}
