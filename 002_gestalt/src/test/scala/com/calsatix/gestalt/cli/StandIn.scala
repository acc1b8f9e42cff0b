package com.calsatix.gestalt.cli

import java.io.{File, PrintWriter}

import com.calsatix.gestalt.stubs.StandInServer
import play.api.libs.json._

/**
 * The stand-in server on a free loopback port, shared by the CLI tests, and helpers that log a
 * fresh CLI home into it.
 */
object StandIn {
  lazy val server = new StandInServer(0, "admin", "secret").start()
  def url = s"http://127.0.0.1:${server.boundPort}"

  def login(): Cli = {
    val cli = new Cli()
    val r = cli("login", "--meta", url, "--security", url, "admin", "secret")
    assert(r.code == 0, r.err)
    cli
  }

  def file(json: String): String = {
    val f = File.createTempFile("payload", ".json")
    val w = new PrintWriter(f, "UTF-8"); w.write(json); w.close()
    f.getPath
  }

  def stored(cli: Cli, key: String): Option[String] = (Json.parse(cli.stored) \ key).asOpt[String]
}
