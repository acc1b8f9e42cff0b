package com.calsatix.gestalt.security.sdk

case object BuildInfo {
  /**
   * @return The project name.
   */
  val name: String = "gestalt-security-sdk-scala"

  /**
   * @return The project version.
   */
  val version: String = "2.4.7"

  /**
   * @return The Scala version used for the build.
   */
  val scalaVersion: String = "2.11.7"

  /**
   * @return The sbt version used for the build.
   */
  val sbtVersion: String = "0.13.8"

  /**
   * @return The user who built the project.
   */
  val builtBy: String = "jdoe"

  /**
   * @return The git hash of the commit where you built the project.
   */
  val gitHash: String = "bc9c58d313c39c11afe34f50af55b6b7a684bfe1"

  /**
   * Being a val, this string is formatted once when the object initializes, and it replaces the
   * plain "BuildInfo" that a case object prints by default.
   */
  override val toString: String = {
    "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, builtBy: %s, gitHash: %s" format (
      name, version, scalaVersion, sbtVersion, builtBy, gitHash
    )
  }
}
