/*
 * Drives the CLI end to end through Cli against the StandInServer, checking exit codes, output and
 * the keys stored in its config file. Commands share state only through that file: a get, by type
 * or with --fqon, --wsuuid or --envuuid, records the org, workspace and environment context, and
 * later creates, updates and deletes act within it. A Cli made with the default home gets a fresh
 * folder, so it starts with no stored state.
 */
package com.calsatix.gestalt.cli

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

import StandIn._

class CliJobsTest {

  private def id(out: String) = (Json.parse(out) \ "id").as[String]

  /** A fresh login whose context is root and a new workspace of the given name; the workspace id. */
  private def inNewWorkspace(name: String): (Cli, String) = {
    val cli = login()
    // Getting the org first sets the org context, so the workspace is created under root.
    cli("get", "org")
    cli("create", "workspace", file(s"""{"name":"${name}"}"""))
    (cli, stored(cli, "wsuuid").get)
  }

  @Test def loginStoresTokenAndUrlsAndStatusShowsThem(): Unit = {
    val cli = login()
    assertEquals(Some(url), stored(cli, "metaUrl"))
    assertEquals(Some(url), stored(cli, "secUrl"))
    assertTrue(stored(cli, "usertoken").exists(_.nonEmpty))
    // Run with no arguments, the CLI prints its status to stderr.
    val status = cli()
    assertTrue(status.err, status.err.contains(s"Urls - Meta: ${url}, Security: ${url}") && status.err.contains("User: admin"))
    val base = new Cli()
    // A --url with a trailing slash is stored as the security url without the slash.
    assertEquals(0, base("login", "--url", s"http://localhost:${server.boundPort}/", "admin", "secret").code)
    assertEquals(Some(s"http://localhost:${server.boundPort}"), stored(base, "secUrl"))
  }

  @Test def loginErrors(): Unit = {
    val cli = new Cli()
    // A wrong password exits nonzero, with the server's 401 in stdout.
    val wrong = cli("login", "--meta", url, "--security", url, "admin", "nope")
    assertNotEquals(0, wrong.code)
    assertTrue(wrong.out, wrong.out.contains("401"))
    // Giving --meta without --security is refused as invalid options.
    val half = cli("login", "--meta", url, "admin", "secret")
    assertNotEquals(0, half.code)
    assertTrue(half.out.contains("Invalid options"))
    val notLoggedIn = cli("get", "orgs")
    assertNotEquals(0, notLoggedIn.code)
    assertTrue(notLoggedIn.out.contains("Please login"))
  }

  @Test def getRecordsContextAndCreateFollowsIt(): Unit = {
    val cli = login()
    assertEquals(0, cli("get", "org").code)
    assertEquals(Some("root"), stored(cli, "org"))
    assertEquals(0, cli("create", "workspace", file("""{"name":"ws-a"}""")).code)
    val ws = stored(cli, "wsuuid").get
    assertEquals(Some("ws-a"), stored(cli, "workspace"))
    assertEquals(0, cli("create", "environment", file("""{"name":"env-a"}""")).code)
    // Creating an environment keeps the workspace context and adds env and envuuid.
    assertEquals(Some(ws), stored(cli, "wsuuid"))
    assertEquals(Some("env-a"), stored(cli, "env"))
    val env = stored(cli, "envuuid").get
    assertEquals(0, cli("create", "container", file("""{"name":"c-a","properties":{"image":"x"}}""")).code)
    val containers = cli("get", "containers")
    assertEquals("c-a", (Json.parse(containers.out)(0) \ "name").as[String])
    assertEquals(0, cli("create", "provider", file("""{"name":"p-a","resource_type":"Gestalt::Configuration::Provider::CaaS::Kubernetes"}""")).code)
    val providers = Json.parse(cli("get", "providers").out)
    assertTrue((providers \\ "name").contains(JsString("p-a")))
    val pid = (providers(0) \ "id").as[String]
    assertEquals(pid, id(cli("get", "--uuid", pid, "provider").out))
    // get provider without --uuid returns the same list as get providers.
    assertEquals(providers, Json.parse(cli("get", "provider").out))
    assertEquals(env, id(cli("get", "environment").out))
    assertEquals(0, cli("get", "lambdas").code)
    assertEquals(0, cli("get", "policies").code)

    val other = login()
    // Context flags on a get are stored too, so a fresh login can take up another login's
    // environment or workspace.
    assertEquals(0, other("get", "--fqon", "root", "--envuuid", env, "containers").code)
    assertEquals(Some(env), stored(other, "envuuid"))
    assertEquals(Some("root"), stored(other, "org"))
    assertEquals(ws, id(other("get", "--wsuuid", ws, "workspace").out))
    assertEquals(Some("ws-a"), stored(other, "workspace"))
  }

  @Test def createOrganizationUnderTheContextOrg(): Unit = {
    val cli = login()
    cli("get", "organization")
    assertEquals(0, cli("create", "organization", file("""{"name":"child"}""")).code)
    // A new organization goes under the context org, root.child here, and becomes the context.
    assertEquals(Some("root.child"), stored(cli, "org"))
    assertEquals("root.child", (Json.parse(cli("get", "organization").out) \ "properties" \ "fqon").as[String])

    val noContext = login()
    assertEquals(0, noContext("create", "organization", file("""{"name":"top"}""")).code)
    // With no context, the parent is root.
    assertEquals(Some("root.top"), stored(noContext, "org"))
    noContext("reset")
    // After reset clears the org, this update still reaches the root org, as the get below shows.
    assertEquals(0, noContext("update", "organization", file("""{"name":"root","description":"the root"}""")).code)
    assertEquals("the root", (Json.parse(noContext("get", "org").out) \ "description").as[String])
  }

  @Test def updateSendsThePut(): Unit = {
    val (cli, ws) = inNewWorkspace("before")
    assertEquals(0, cli("update", "workspace", file(s"""{"id":"${ws}","name":"after"}""")).code)
    assertEquals("after", (Json.parse(cli("get", "workspace").out) \ "name").as[String])
  }

  @Test def deleteRemovesAndRefusesGroups(): Unit = {
    val (cli, ws) = inNewWorkspace("doomed")
    val del = cli("delete", "workspace", ws)
    assertTrue(del.err, del.err.contains("deleted"))
    assertNotEquals(0, cli("get", "workspace").code)
    // Deleting a group is refused, with a message on stderr.
    assertTrue(cli("delete", "group", ws).err.contains("Groups cannot be deleted"))
  }

  @Test def deleteWithoutAnOrgPrintsUsage(): Unit = {
    // With a login but no org context, delete prints its usage.
    val r = login()("delete", "workspace", "x")
    assertTrue(r.err, r.err.contains("Usage: gestalt delete"))
  }

  @Test def unknownResourceTypeIsReported(): Unit = {
    assertTrue(login()("get", "gadgets").out.contains("GET - Resource Type not recognized."))
  }

  @Test def resetAndLogoutDropContext(): Unit = {
    val cli = login()
    cli("get", "org")
    assertEquals(0, cli("reset").code)
    assertEquals(None, stored(cli, "org"))
    // reset drops the context but keeps the token, while logout drops the token and username but
    // keeps the urls.
    assertTrue(stored(cli, "usertoken").isDefined)
    assertEquals(0, cli("logout").code)
    assertEquals(None, stored(cli, "usertoken"))
    assertEquals(None, stored(cli, "username"))
    assertEquals(Some(url), stored(cli, "metaUrl"))
  }

  @Test def schemaListsTypesAndShowsOne(): Unit = {
    val cli = login()
    cli("get", "org")
    cli("create", "workspace", file("""{"name":"s","properties":{"color":"blue"}}"""))
    assertTrue(cli("schema", "list").out.contains("Gestalt::Resource::Workspace"))
    val schema = Json.parse(cli("schema", "workspace").out)
    // color, a property of the workspace created above, shows among the workspace schema's
    // property names.
    assertTrue((schema \ "properties").as[Seq[String]].contains("color"))
    assertTrue(cli("schema", "nosuchtype").err.contains("Resource not found."))
  }
}
