/*
 * Wraps a value in one of three case classes, each exposing it through get.
 */
package com.calsatix.gestalt.data

sealed abstract class Variance[+A](val get: A)

case class CoVariant[+A](override val get: A) extends Variance[A](get)

case class ContraVariant[+A](override val get: A) extends Variance[A](get)

case class Invariant[+A](override val get: A) extends Variance[A](get)
