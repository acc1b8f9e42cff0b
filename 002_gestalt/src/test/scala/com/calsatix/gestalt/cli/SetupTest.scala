/*
 * Exercises the CLI's setup scenarios against the server StandIn starts, then lists environments,
 * providers and containers as JSON to check what each scenario created and how the results link.
 * The companion's lazy `system` runs one logged-in `setup default dcos` the first time any test
 * touches it, and later tests reuse that CLI, its environment list and the system environment id.
 * Provider scenarios therefore run on the default setup's state and are judged only by what they
 * add.
 */
package com.calsatix.gestalt.cli

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

import StandIn._

object SetupTest {
  /**
   * getPath gives a usable filesystem path only while test resources sit in a directory, not
   * inside a jar.
   */
  val secrets = getClass.getResource("/secrets.json").getPath

  /** One `setup default dcos` on the stand-in; the other scenarios run on what it made. */
  lazy val system = {
    val cli = login()
    cli("get", "org")
    val r = cli("setup", "--secretsFile", secrets, "default", "dcos")
    assert(r.code == 0, r.out + r.err)
    val ws = named(list(cli, "get", "workspaces"), "gestalt-system-workspace")
    val envs = list(cli, "get", "--wsuuid", (ws \ "id").as[String], "environments")
    val env = named(envs, "gestalt-system-environment")
    (cli, envs, (env \ "id").as[String])
  }

  /**
   * Stdout must be a JSON array of objects; anything else throws and fails the calling test.
   */
  def list(cli: Cli, args: String*): Seq[JsObject] = Json.parse(cli(args: _*).out).as[Seq[JsObject]]
  def providers() = { val (cli, _, env) = system; list(cli, "get", "--envuuid", env, "providers") }
  def named(ps: Seq[JsObject], name: String) = ps.find(p => (p \ "name").as[String] == name).get
  def ofType(ps: Seq[JsObject], rtype: String) = ps.filter(p => (p \ "resource_type").as[String] == rtype)
  def idOf(ps: Seq[JsObject], rtype: String) = ofType(ps, rtype).map(p => (p \ "id").as[String])
  /** Runs a provider scenario on the system environment; the providers before, and those it added. */
  def addedBy(scenario: String, caastype: String) = {
    val (cli, _, env) = system
    // Added providers are those whose whole JSON is absent from this list, so an existing provider
    // whose JSON changed would also count as added.
    val before = providers()
    // Checking the exit code first makes a failed scenario fail here, not as an empty or partial
    // difference.
    assertEquals(0, cli("setup", "--fqon", "root", "--envuuid", env, "--secretsFile", secrets, scenario, caastype).code)
    (before, providers().filterNot(before.contains))
  }
  /**
   * A repeated link name keeps its last id, and looking up an absent name throws.
   */
  def links(p: JsObject) = (p \ "linked_providers").as[Seq[JsObject]].map(l => (l \ "name").as[String] -> (l \ "id").as[String]).toMap
}

class SetupTest {
  import SetupTest._

  @Test def defaultCreatesTheSystemWorkspaceEnvironmentsAndLinkedProviders(): Unit = {
    val (_, envs, _) = system
    assertEquals(Set("gestalt-system-environment", "gestalt-laser-environment"), envs.map(e => (e \ "name").as[String]).toSet)
    val ps = providers()
    val db = idOf(ps, "Gestalt::Configuration::Provider::Data::PostgreSQL").head
    // The database password must arrive unchanged, quote and backslash included.
    assertEquals("let\"me\\in", (ofType(ps, "Gestalt::Configuration::Provider::Data::PostgreSQL").head \ "properties" \ "config" \ "env" \ "public" \ "PASSWORD").as[String])
    val laser = named(ps, "default-laser-provider")
    assertEquals(db, links(laser)("LAMBDA_DATABASE"))
    assertEquals(idOf(ps, "Gestalt::Configuration::Provider::Lambda::Executor::NodeJS").head, links(laser)("EXECUTOR_0"))
    assertEquals(idOf(ps, "Gestalt::Configuration::Provider::CaaS::DCOS").head,
      (laser \ "services")(0).\("container_spec").\("properties").\("provider").\("id").as[String])
    val gateway = named(ps, "default-gateway-provider")
    // Membership rather than equality with head, because gateway-providers adds a second Kong
    // provider to the same shared environment.
    assertTrue(idOf(ps, "Gestalt::Configuration::Provider::Kong").contains(links(gateway)("KONG_0")))
    assertEquals(idOf(ps, "Gestalt::Configuration::Provider::Security").head, links(gateway)("GESTALT_SECURITY"))
  }

  @Test def lambdaProvidersCreatesOnlyWhatIsMissingThenTheLaser(): Unit = {
    // Default already made the database and executor, so only the Kubernetes CaaS provider and the
    // laser may be new, and the laser must reuse the existing database.
    val (before, added) = addedBy("lambda-providers", "kube")
    assertEquals(Set("Gestalt::Configuration::Provider::CaaS::Kubernetes", "Gestalt::Configuration::Provider::Lambda"),
      added.map(p => (p \ "resource_type").as[String]).toSet)
    val laser = ofType(added, "Gestalt::Configuration::Provider::Lambda").head
    assertEquals(idOf(before, "Gestalt::Configuration::Provider::Data::PostgreSQL").head, links(laser)("LAMBDA_DATABASE"))
  }

  @Test def gatewayProvidersAddsKongAndAGatewayLinkedToIt(): Unit = {
    val (_, added) = addedBy("gateway-providers", "dcos")
    assertEquals(2, added.size)
    val kong = idOf(added, "Gestalt::Configuration::Provider::Kong").head
    val gateway = ofType(added, "Gestalt::Configuration::Provider::GatewayManager").head
    assertEquals(kong, links(gateway)("KONG_0"))
  }

  @Test def gestaltUiCreatesTheUiContainerOnce(): Unit = {
    val (cli, _, env) = system
    assertEquals(0, cli("setup", "gestalt-ui").code)
    assertEquals(0, cli("setup", "gestalt-ui").code)
    val uis = list(cli, "get", "--envuuid", env, "containers").filter(c => (c \ "name").as[String] == "gestalt-ui")
    assertEquals(1, uis.size)
    // Any CaaS provider is accepted, since lambda-providers may already have added a Kubernetes
    // one.
    val caas = providers().filter(p => (p \ "resource_type").as[String].startsWith("Gestalt::Configuration::Provider::CaaS")).map(p => (p \ "id").as[String])
    assertTrue(caas.contains((uis.head \ "properties" \ "provider" \ "id").as[String]))
  }

  @Test def licenseRefusalIsReported(): Unit = {
    // A fresh login, not `system`, so the refusal is tested without the default setup; the server
    // answers licence posts with 403.
    val r = login()("setup", "license")
    assertNotEquals(0, r.code)
    assertTrue(r.out, r.out.contains("HTTP 403"))
  }

  @Test def otherScenariosPrintUsage(): Unit = {
    val r = login()("setup", "nonsense")
    // An unknown scenario is not an error: usage goes to stderr and the exit code stays zero.
    assertEquals(0, r.code)
    assertTrue(r.err.contains("setup gestalt-ui") && r.err.contains("setup license"))
  }

  @Test def secretsErrors(): Unit = {
    val (cli, _, env) = system
    assertNotEquals(0, cli("setup", "default", "dcos").code)
    // A database section with no fields must be rejected with a parse error on stdout.
    val invalid = cli("setup", "--secretsFile", file("""{"database": {}}"""), "default", "dcos")
    assertTrue(invalid.out, invalid.code != 0 && invalid.out.contains("Error parsing CLI Secrets File"))
    val unreadable = cli("setup", "--secretsFile", file("not json"), "default", "dcos")
    assertTrue(unreadable.out, unreadable.code != 0 && unreadable.out.contains("error reading config from file"))
    val caastype = cli("setup", "--fqon", "root", "--envuuid", env, "--secretsFile", secrets, "lambda-providers", "mesos")
    assertTrue(caastype.out, caastype.code != 0 && caastype.out.contains("Invalid CaaS type: 'mesos'"))
  }
}
