/*
 * A fresh, never-logged-in CLI must answer --version on stderr, exiting zero.
 */
package com.calsatix.gestalt.cli

import org.junit.Assert._
import org.junit.Test

class VersionTest {
  @Test def versionPrintsWithoutLogin(): Unit = {
    val r = new Cli()("--version")
    assertEquals(0, r.code)
    assertTrue(r.err, r.err.contains("Gestalt CLI 2.0.2"))
  }
}
