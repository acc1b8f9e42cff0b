/*
 * Wraps a message as an unchecked exception carrying that message.
 */
package com.calsatix.gestalt.cli

case class ApiResponseException(message: String) extends RuntimeException(message)
