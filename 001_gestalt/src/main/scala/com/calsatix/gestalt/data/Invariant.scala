package com.calsatix.gestalt.data

/**
 * Because of the +A marker, an Invariant[Sub] can be used where Invariant[Super] is expected.
 */
case class Invariant[+A](override val get: A) extends Variance[A]
