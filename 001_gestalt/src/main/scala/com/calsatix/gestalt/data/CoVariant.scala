package com.calsatix.gestalt.data

/**
 * Case class equality: CoVariant(x) never equals Invariant(x) or ContraVariant(x), even when get
 * matches.
 */
case class CoVariant[+A](override val get: A) extends Variance[A]
