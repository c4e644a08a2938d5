/**
 * Empty element class for the arrays that DoMultiANewArray.doUnresolved builds.
 */
class DoMultiANewArrayUnresolved {}
