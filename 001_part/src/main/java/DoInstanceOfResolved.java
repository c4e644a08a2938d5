/**
 * Empty class used as the target type of the resolved instanceof check.
 */
class DoInstanceOfResolved {}
