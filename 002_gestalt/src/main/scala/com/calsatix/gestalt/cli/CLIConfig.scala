/*
 * Connection settings for the CLI; port, timeout and token may be absent.
 */
package com.calsatix.gestalt.cli

case class CLIConfig(
    protocol: String,
    host: String, 
    port: Option[Int], 
    timeout: Option[Int],
    token: Option[String])
