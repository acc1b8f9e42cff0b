package com.calsatix.gestalt.data

/**
 * It is declared +A like its siblings, so this wrapper is also covariant in A.
 */
case class ContraVariant[+A](override val get: A) extends Variance[A]
