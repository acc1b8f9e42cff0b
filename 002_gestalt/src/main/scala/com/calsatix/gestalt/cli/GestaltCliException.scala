/*
 * A plain exception that carries only a message and no cause, for CLI errors.
 */
package com.calsatix.gestalt.cli

class GestaltCliException(message: String) extends Exception(message)
