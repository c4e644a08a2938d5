/**
 * Empty class; DoInstanceOf tests against it only with a null value.
 */
class DoInstanceOfUnresolvedNull {}
