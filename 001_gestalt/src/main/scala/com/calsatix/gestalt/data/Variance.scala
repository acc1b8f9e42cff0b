package com.calsatix.gestalt.data

/**
 * Sealed, so all subclasses live in this file; covariant in A.
 */
sealed abstract class Variance[+A](val get: A)
