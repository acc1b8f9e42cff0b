/*
 * Declares the Gestalt command-line grammar with Scallop: two global flags and nine subcommands
 * (reset, login, logout, get, create, delete, update, setup, schema). Each subcommand is built as
 * an anonymous Subcommand holding its own banner, options and trailing arguments, then registered
 * with addSubcommand and kept in a val so callers can tell which one was chosen. Parsing runs
 * inside the constructor through the closing verify call, so building a GestaltConfig from the raw
 * argument list both declares the grammar and parses the input.
 */
package com.calsatix.gestalt.cli

import org.rogach.scallop._

class GestaltConfig( arguments: Seq[String] ) extends ScallopConf(arguments) {

  banner("---------------> Gestalt CLI <---------------")
  // Neither global flag is assigned to a field, so no member of this class exposes its value.
  opt[Boolean]("verbose", required = false)
  opt[Boolean]("version", noshort = true, required = false)
  
  val reset = new Subcommand("reset") {
    banner("---------------------------------------------\nUsage: gestalt reset")
    descr("reset context - organization / workspace / environment")
    footer("---------------------------------------------")
  }
  addSubcommand(reset)
  
  /**
   * The three URL options are all optional, while username and password are required positional
   * arguments in that order, so a login with fewer than two trailing words fails parsing.
   */
  val login = new Subcommand("login") {
    banner("Usage: gestalt login --meta <url> --security <url> <username> <password>")
    opt[String]("url", noshort = true, required = false)
    opt[String]("security", noshort = true, required = false)
    opt[String]("meta", noshort = true, required = false)
    trailArg[String]("username", required = true)
    trailArg[String]("password", required = true)
    footer("---------------------------------------------")
  }
  addSubcommand(login)
  
  val logout = new Subcommand("logout") {
    banner("Usage: gestalt logout")
    footer("---------------------------------------------")
  }
  addSubcommand(logout)

  /**
   * Only restype is positional here; the workspace, environment and resource scopes are named
   * options that may be given in any combination, and expand and transform are plain on/off flags.
   */
  val getcmd = new Subcommand("get") {
    banner("Usage: gestalt get [--fqon <arg>] [--wsuuid <uuid>] [--envuuid <uuid>] [--uuid <uuid>] [--expand] [--transform] <restype>")
    trailArg[String]("restype", required = true, descr = "type of resource")
    opt[String]("wsuuid", noshort = true, descr = "UUID of workspace")
    opt[String]("envuuid", noshort = true, descr = "UUID of environment")
    opt[String]("uuid", noshort = true, descr = "UUID of resource")
    opt[String]("fqon", noshort = true, descr = "FQON of org")
    opt[Boolean]("expand", noshort = true, descr = "Expand resource")
    opt[Boolean]("transform", noshort = true, descr = "Transform resource")
    footer("---------------------------------------------")
  }
  addSubcommand(getcmd)

  /**
   * Both restype and jsonfile are required trailing arguments, so the file name must follow the
   * resource type.
   */
  val createcmd = new Subcommand("create") {
    banner("Usage: gestalt create [--fqon <arg>] [--wsuuid <uuid>] [--envuuid <uuid>] <restype> <jsonfile>")
    trailArg[String]("restype", required = true, descr = "type of resource")
    trailArg[String]("jsonfile", required = true, descr = "JSON filename")
    opt[String]("wsuuid", noshort = true, descr = "UUID of workspace")
    opt[String]("envuuid", noshort = true, descr = "UUID of environment")
    opt[String]("fqon", noshort = true, descr = "FQON of org")
    footer("---------------------------------------------")
  }
  addSubcommand(createcmd)

  /**
   * Unlike get, the resource UUID is a trailing argument rather than a --uuid option, and restype
   * is marked not required while uuid keeps Scallop's default of required.
   */
  val deletecmd = new Subcommand("delete") {
    banner("Usage: gestalt delete [--fqon <arg>] <restype> <uuid>")
    trailArg[String]("restype", required = false, descr = "type of resource")
    opt[String]("fqon", noshort = true, descr = "FQON of org")
    trailArg[String]("uuid", descr = "UUID of resource")
    footer("---------------------------------------------")  
  }
  addSubcommand(deletecmd)

  /**
   * Here the resource UUID is a named --uuid option, not a positional argument as in delete, and
   * only jsonfile is a required trailing argument.
   */
  val updatecmd = new Subcommand("update") {
    banner("Usage: gestalt update [--fqon <arg>] [--wsuuid <uuid>] [--envuuid <uuid>] <restype> <jsonfile>")
    trailArg[String]("restype", required = false, descr = "type of resource")
    opt[String]("wsuuid", noshort = true, descr = "UUID of workspace")
    opt[String]("envuuid", noshort = true, descr = "UUID of environment")
    opt[String]("fqon", noshort = true, descr = "FQON of org")
    opt[String]("uuid", noshort = true, descr = "UUID of resource")
    trailArg[String]("jsonfile", required = true, descr = "JSON filename")
    footer("---------------------------------------------")
  }
  addSubcommand(updatecmd)
  
  /**
   * The scenario is required and the CAAS type is an optional second positional argument, so a
   * call such as "setup license" parses with caastype left empty.
   */
  val setupcmd = new Subcommand("setup") {
    banner("Usage: gestalt setup [--secretsFile <filename>] <scenario> [<caastype>]\nScenarios: default, lambda-providers, license, gestalt-ui\nCaastypes: dcos, kube")
    trailArg[String]("scenario", required = true, descr = "scenario name (default, license, gestalt-ui)")
    trailArg[String]("caastype", required = false, descr = "CAAS type (dcos, kube)")
    opt[String]("secretsFile", noshort = true, descr = "CAAS Secrets filename")
    opt[String]("envuuid", noshort = true, descr = "UUID of environment")
    opt[String]("fqon", noshort = true, descr = "FQON of org")
    footer("---------------------------------------------")
  }
  addSubcommand(setupcmd)
    
  val schemacmd = new Subcommand("schema") {
    banner("Usage: gestalt schema <restype>")
    descr("Displays schema information for the Meta resource type.")
    // This help flag is declared hidden, so it does not appear in the subcommand's usage listing.
    opt[Boolean]("help", descr = "Displays schema information for the Meta resource type.", noshort = true, hidden = true)
    trailArg[String]("restype", required = true, descr = "type of resource")
    footer("---------------------------------------------")
  }
  addSubcommand(schemacmd)
  
  // Scallop parses and validates the arguments only here, so every option and subcommand must be
  // declared and registered above this call.
  verify()
}
