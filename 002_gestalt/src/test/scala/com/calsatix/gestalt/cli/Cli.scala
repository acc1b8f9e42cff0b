/*
 * Runs the CLI's main class in a child JVM on this test's classpath and returns its exit code,
 * stdout and stderr; stored reads the config file it wrote under home.
 */
package com.calsatix.gestalt.cli

import java.io.File
import java.nio.file.Files

import scala.io.Source

/**
 * Runs the CLI as its README does: a separate JVM (main calls System.exit), with
 * GESTALT_CLI_HOME pointing at the test's own folder.
 */
case class CliResult(code: Int, out: String, err: String)

class Cli(val home: File = Files.createTempDirectory("gestalt-cli").toFile) {

  def apply(args: String*): CliResult = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // TieredStopAtLevel=1 shortens JVM startup, and add-opens lets Environment reach the JDK's
    // environment map.
    val cmd = Seq(java, "-XX:TieredStopAtLevel=1", "--add-opens", "java.base/java.util=ALL-UNNAMED",
      "-cp", System.getProperty("java.class.path"), "com.calsatix.gestalt.cli.GestaltCLI") ++ args
    val pb = new ProcessBuilder(cmd: _*)
    pb.environment().put("GESTALT_CLI_HOME", home.getPath)
    val errFile = File.createTempFile("cli", ".err")
    // stderr goes to a file, so a full pipe cannot block the child while stdout is read to its
    // end.
    pb.redirectError(errFile)
    val p = pb.start()
    p.getOutputStream.close()
    val out = Source.fromInputStream(p.getInputStream, "UTF-8").mkString
    val code = p.waitFor()
    CliResult(code, out, Source.fromFile(errFile, "UTF-8").mkString)
  }

  def stored: String = Source.fromFile(new File(home, ".gestalt_cli"), "UTF-8").mkString
}
