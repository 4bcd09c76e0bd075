package core

/** The value a function returns when it has nothing to return. */
object NoResult
