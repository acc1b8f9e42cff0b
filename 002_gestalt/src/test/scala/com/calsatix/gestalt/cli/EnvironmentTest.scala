/*
 * Checks that CLI properties survive a trip through the process environment: with GESTALT_CLI_HOME
 * set to a fresh temp directory, saveToEnv exposes the token as a variable and loadFromEnv
 * rebuilds equal CliProperties.
 */
package com.calsatix.gestalt.cli

import java.nio.file.Files

import com.calsatix.gestalt.utils.Environment
import org.junit.Assert._
import org.junit.Test

class EnvironmentTest {
  @Test def saveToEnvThenLoadFromEnvRoundTrips(): Unit = {
    Environment.setEnvironment(Map(GestaltCLI.GESTALT_CLI_HOME -> Files.createTempDirectory("cli").toString))
    val props = GestaltCLI.CliProperties(Some("http://b"), Some("http://s"), Some("http://m"), Some("u"), Some("t"),
      Some("root"), Some("ws"), Some("w-1"), Some("env"), Some("e-1"))
    GestaltCLI.properties = props
    GestaltCLI.saveToEnv()
    assertEquals("t", System.getenv(GestaltCLI.GESTALT_CLI_USERTOKEN))
    assertEquals(props, GestaltCLI.loadFromEnv())
  }
}
