/*
 * Runs the Gestalt command-line client: main parses the arguments with GestaltConfig, dispatches
 * on the chosen subcommand, and calls GestaltMeta, GestaltProviderBuilder or a CliCommand to do
 * the work. Between runs it keeps a current context (URLs, user, token, org, workspace,
 * environment) in one CliProperties value. That value is loaded from a JSON file in the home
 * directory when the object initializes, and saveProperties writes it back only when the mutable
 * modified flag is set. Subcommands that return an organization, workspace or environment update
 * this context, so later commands can fall back on it, as delete does for the org. loadFromEnv and
 * saveToEnv move the same context to and from environment variables instead of the file.
 */
package com.calsatix.gestalt.cli

import play.api.libs.json._
import play.api.libs.functional.syntax._

object GestaltCLI {
  
  val GESTALT_CLI_VERSION = "2.0.2"
  
  /**
   * Environment variable names, one per CliProperties field, read by loadFromEnv and written by
   * saveToEnv.
   */
  val GESTALT_CLI_BASEURL = "GESTALT_CLI_BASEURL"
  val GESTALT_CLI_SECURL = "GESTALT_CLI_SECURL"
  val GESTALT_CLI_METAURL = "GESTALT_CLI_METAURL"
  val GESTALT_CLI_USERNAME = "GESTALT_CLI_USERNAME"
  val GESTALT_CLI_USERTOKEN = "GESTALT_CLI_USERTOKEN"
  val GESTALT_CLI_ORG = "GESTALT_CLI_ORG"
  val GESTALT_CLI_WORKSPACE = "GESTALT_CLI_WORKSPACE"
  val GESTALT_CLI_WSUUID = "GESTALT_CLI_WSUUID"
  val GESTALT_CLI_ENV = "GESTALT_CLI_ENV"
  val GESTALT_CLI_ENVUUID = "GESTALT_CLI_ENVUUID"
  
  /**
   * GESTALT_CLI_HOME is an environment variable that, when set, replaces HOME as the directory
   * holding the properties file named by GESTALT_CLI_PROPS.
   */
  val GESTALT_CLI_HOME = "GESTALT_CLI_HOME"
  val GESTALT_CLI_PROPS = ".gestalt_cli"
  
  /**
   * The persisted client context. Every field is optional, so a fresh install or a logout can
   * leave any of them as None.
   */
  case class CliProperties(baseUrl: Option[String], secUrl: Option[String], metaUrl: Option[String],
                           username: Option[String], usertoken: Option[String],
    								       org: Option[String], workspace: Option[String], wsuuid: Option[String],
    								       env: Option[String], envuuid: Option[String])
                        
  /**
   * Each key is read with readNullable, so a key that is absent or null becomes None instead of
   * failing the whole read.
   */
  implicit val cliPropertiesRead: Reads[CliProperties] = (
    (JsPath \ "baseUrl").readNullable[String] and
    (JsPath \ "secUrl").readNullable[String] and
    (JsPath \ "metaUrl").readNullable[String] and
    (JsPath \ "username").readNullable[String] and
    (JsPath \ "usertoken").readNullable[String] and
    (JsPath \ "org").readNullable[String] and
    (JsPath \ "workspace").readNullable[String] and
    (JsPath \ "wsuuid").readNullable[String] and
    (JsPath \ "env").readNullable[String] and
    (JsPath \ "envuuid").readNullable[String]
    )(CliProperties.apply _)  
  
  implicit val propertiesWrites = new Writes[CliProperties] {
    def writes(properties: CliProperties) = Json.obj(
      "baseUrl" -> properties.baseUrl,
      "secUrl" -> properties.secUrl,
      "metaUrl" -> properties.metaUrl,
      "username" -> properties.username,
      "usertoken" -> properties.usertoken,
      "org" -> properties.org,
      "workspace" -> properties.workspace,
      "wsuuid" -> properties.wsuuid,
      "env" -> properties.env,
      "envuuid" -> properties.envuuid      
    )
  }
  
  /**
   * Placeholders used only when printing the status display, never stored.
   */
  val orgdflt = "(none)"
  val wsdflt = "(none)"
  val envdflt = "(none)"
  val userdflt = "(Please login)"
    
  /**
   * Gates saveProperties: branches that change properties set it to true, and loadProperties,
   * loadFromEnv and saveToEnv reset it. It is declared before properties so that loadProperties
   * can assign it during object initialization.
   */
  var modified = false
  var verbose = false
  /**
   * Evaluated once when the object initializes, while verbose is still false, so the home path is
   * not echoed for this load.
   */
  var properties = loadProperties()
  var envOpt: Option[String] = None
  var workspaceOpt: Option[String] = None
  var orgOpt: Option[String] = None
  var uuidOpt: Option[String] = None
  
  /**
   * Any exception escaping the dispatch below is printed and ends the process with -1 before
   * saveProperties runs, so context changes from a failed run are not written.
   */
  def main(args: Array[String]) {
    try {
      val opts = new GestaltConfig(args)
      var cmd: Option[CliCommand] = None
      
      // --verbose also switches on HttpClient's own verbose flag.
      verbose = opts.opt[Boolean]("verbose").toOption.getOrElse(false)
      if (verbose) HttpClient.verbose = true
      
      // --version exits with 0 here, ahead of the login check and without saving properties.
      val version = opts.opt[Boolean]("version").toOption.getOrElse(false)
      if (version) {
        System.err.println(s"Gestalt CLI ${GESTALT_CLI_VERSION}")
        System.exit(0)
      }
      
      // Every subcommand except login needs a stored token, including reset, logout and the bare
      // status display; for example, running gestalt with no arguments before logging in throws
      // here.
      if ((opts.subcommand != Some(opts.login)) && (properties.usertoken == None))
        throw new GestaltCliException("Please login to Gestalt:  gestalt login --meta <url> --security <url> <username> <password>")
      
      opts.subcommand match {
        case Some(opts.reset) => {
          properties = properties.copy(org = None, workspace = None, wsuuid = None, env = None, envuuid = None)
          modified = true
        }
        
        case Some(opts.login) => {
          // Login is not run here: the command runs through the prepare, exec and validate
          // sequence after the match, and its properties replace the stored ones.
          cmd = Some(new LoginCommand(opts, properties))
        }
        
        case Some(opts.logout) => {
          modified = true
          // Clears the credentials and the whole org, workspace and environment context, keeping
          // only the URLs.
          properties = properties.copy(username = None, usertoken = None,
              org = None, workspace = None, wsuuid = None, env = None, envuuid = None)
          System.err.println("Logged out.")
        }
        
        case Some(opts.getcmd) => {
          // Aliases are expanded first, so "get org" reaches the "organization" case below and
          // updates the stored org.
          val restype = expandRestype(opts.getcmd.trailArg[String]("restype").toOption)          
          val envuuidOpt = opts.getcmd.opt[String]("envuuid").toOption
          val wsuuidOpt = opts.getcmd.opt[String]("wsuuid").toOption
          val fqonOpt = opts.getcmd.opt[String]("fqon").toOption
          // This local shadows the object-level uuidOpt, which stays untouched.
          val uuidOpt = opts.getcmd.opt[String]("uuid").toOption
          val expand = opts.getcmd.opt[Boolean]("expand").toOption.getOrElse(false)
          val transform = opts.getcmd.opt[Boolean]("transform").toOption.getOrElse(false)
          
          val result = GestaltMeta.getByResourceType(restype, fqonOpt, wsuuidOpt, envuuidOpt, uuidOpt, expand, transform, properties)
          if (result != None) {
            System.out.println(s"${Json.prettyPrint(result.get)}")
            
            // Explicit flags are recorded and saved even for other resource types. The cases below
            // can then override them from the returned resource.
            if (fqonOpt != None)    properties = properties.copy(org = fqonOpt)
            if (wsuuidOpt != None)  properties = properties.copy(wsuuid = wsuuidOpt)
            if (envuuidOpt != None) properties = properties.copy(envuuid = envuuidOpt)
            if (fqonOpt != None || wsuuidOpt != None || envuuidOpt != None) modified = true
            
            restype match {
              // The JsValue toString of a string field includes its quotes, and the filter strips
              // every double-quote character; for example the value acme prints as "acme" and
              // becomes acme. A missing field makes .get throw, which reaches the outer catch.
              case Some("organization") => {
                val jsobj = result.get
                val fqonfld = (jsobj \ "properties" \ "fqon").get.toString.filter(_ != '"')
                properties = properties.copy(org = Some(fqonfld)) 
                modified = true
              }
              case Some("workspace") => {
                val jsobj = result.get
                val namefld = (jsobj \ "name").get.toString.filter(_ != '"')
                val uuidfld = (jsobj \ "id").get.toString.filter( _ != '"')
                properties = properties.copy(workspace = Some(namefld), wsuuid = Some(uuidfld))
                modified = true
              }
              case Some("environment") => {
                val jsobj = result.get
                val namefld = (jsobj \ "name").get.toString.filter( _ != '"')
                val uuidfld = (jsobj \ "id").get.toString.filter( _ != '"')
                properties = properties.copy(env = Some(namefld), envuuid = Some(uuidfld))
                modified = true
              }
              // Plural types such as "organizations" fall here, so listing resources prints the
              // result but leaves the context as set above.
              case _ => ;
            }
          }
        }
        
        case Some(opts.createcmd) => {
          val restype = expandRestype(opts.createcmd.trailArg[String]("restype").toOption)
          val jsonfile = opts.createcmd.trailArg[String]("jsonfile").toOption
          val envuuidOpt = opts.createcmd.opt[String]("envuuid").toOption
          val wsuuidOpt = opts.createcmd.opt[String]("wsuuid").toOption
          val fqonOpt = opts.createcmd.opt[String]("fqon").toOption
          
          // Unlike get, explicit --fqon, --wsuuid and --envuuid flags are passed on but not
          // stored; only the created resource updates the context.
          val result = GestaltMeta.createResource(restype, jsonfile, fqonOpt, wsuuidOpt, envuuidOpt, properties)
          if (result != None) {
            restype match {
              case Some("organization") => {
                val jsobj = result.get
                val fqonfld = (jsobj \ "properties" \ "fqon").get.toString.filter( _ != '"')
                properties = properties.copy(org = Some(fqonfld))
                modified = true
              }
              case Some("workspace") => {
                val jsobj = result.get
                val namefld = (jsobj \ "name").get.toString.filter( _ != '"')
                val uuidfld = (jsobj \ "id").get.toString.filter( _ != '"')
                properties = properties.copy(workspace = Some(namefld), wsuuid = Some(uuidfld))
                modified = true
              }
              case Some("environment") => {
                val jsobj = result.get
                val namefld = (jsobj \ "name").get.toString.filter( _ != '"')
                val uuidfld = (jsobj \ "id").get.toString.filter( _ != '"')
                // The workspace id comes from the response's properties.workspace.id, so creating an
                // environment also switches the current workspace.
                val wsuuidfld = (jsobj \ "properties" \ "workspace" \ "id").get.toString.filter( _ != '"')
                properties = properties.copy(env = Some(namefld), wsuuid = Some(wsuuidfld), envuuid = Some(uuidfld))
                modified = true
              }
              case _ => ;
            }
          }
        }
        
        case Some(opts.deletecmd) => {
          try {
            // A missing restype, metaUrl or token also throws NoSuchElementException from .get and
            // ends in the usage message.
            val restype = expandRestype(opts.deletecmd.trailArg[String]("restype").toOption)
            // With neither --fqon nor a stored org, .get throws and the inner catch prints usage, as
            // it does for a missing uuid. Server failures reach the outer catch.
            val fqon = opts.deletecmd.opt[String]("fqon").toOption.getOrElse(properties.org.get)
            val uuid = opts.deletecmd.trailArg[String]("uuid").toOption
            GestaltMeta.deleteResource(restype.get, fqon, uuid, properties.metaUrl.get, properties.usertoken.get)
          } catch {
            case e: NoSuchElementException => {
              System.err.println("Usage: gestalt delete <restype> --fqon <fqon> --uuid <uuid>")
            }
          }
        }
        
        case Some(opts.updatecmd) => {
          val restype = expandRestype(opts.updatecmd.trailArg[String]("restype").toOption)
          val jsonfile = opts.updatecmd.trailArg[String]("jsonfile").toOption
          val envuuidOpt = opts.updatecmd.opt[String]("envuuid").toOption
          val wsuuidOpt = opts.updatecmd.opt[String]("wsuuid").toOption
          val fqonOpt = opts.updatecmd.opt[String]("fqon").toOption
          
          // The result is ignored and no property is changed, so modified stays as it was.
          GestaltMeta.updateResource(restype, jsonfile, fqonOpt, wsuuidOpt, envuuidOpt, properties)
        }
        
        case Some(opts.setupcmd) => {
          val fqonopt = opts.setupcmd.opt[String]("fqon").toOption
          val envuuidopt = opts.setupcmd.opt[String]("envuuid").toOption
          val scenario = opts.setupcmd.trailArg[String]("scenario").toOption
          // Meta URL and token are fetched for every scenario, including the ones that pass
          // neither on.
          val meta = properties.metaUrl.getOrElse(???)
          val bearer = properties.usertoken.getOrElse(???)
          
          scenario match {
            case Some("default") => {
              val caastype = opts.setupcmd.trailArg[String]("caastype").toOption.getOrElse(???)
              val secretsFile = opts.setupcmd.opt[String]("secretsFile").getOrElse(???)
              // SetupCommand runs only after this match, through the lifecycle at the end of main,
              // so "Completed." is printed before its work starts.
              cmd = Some(new SetupCommand(scenario.get, caastype, secretsFile, opts, properties))
              System.err.println("Completed.")
            }
            case Some("lambda-providers") => {
              val caastype = opts.setupcmd.trailArg[String]("caastype").toOption.getOrElse(???)
              val fqon = fqonopt.getOrElse(???)
              val envuuid = envuuidopt.getOrElse(???)
              val secretsFile = opts.setupcmd.opt[String]("secretsFile").getOrElse(???)
              // This scenario and gateway-providers call the provider builder directly and change
              // no stored property.
              GestaltProviderBuilder.setupLambdaProviders(meta, bearer, fqon, envuuid, secretsFile, caastype)
              System.err.println("Completed.")
            }
            case Some("gateway-providers") => {
              val caastype = opts.setupcmd.trailArg[String]("caastype").toOption.getOrElse(???)
              val fqon = fqonopt.getOrElse(???)
              val envuuid = envuuidopt.getOrElse(???)
              val secretsFile = opts.setupcmd.opt[String]("secretsFile").getOrElse(???)
              GestaltProviderBuilder.setupGatewayProviders(meta, bearer, fqon, envuuid, secretsFile, caastype)
              System.err.println("Completed.")
            }
            case Some("license") => {
              GestaltMeta.updateLicense(meta, bearer, None)
              System.err.println("Completed.")
            }
            case Some("gestalt-ui") => {
              cmd = Some(new SetupCommand("gestalt-ui", "", "", opts, properties))
            }
            case _ => {
              System.err.println("setup [--secretsFile <filename>] default [dcos | kube | swarm]")
              System.err.println("setup [--secretsFile <filename>] lambda-providers [dcos | kube | swarm]")
              System.err.println("setup gestalt-ui")
              System.err.println("setup license")
            }
          }
        }
        
        case Some(opts.schemacmd) => {
          // The restype is not passed through expandRestype, so an alias such as "org" reaches
          // schemaResource as typed.
          val restype = opts.schemacmd.trailArg[String]("restype").toOption          
          val resultOpt = GestaltMeta.schemaResource(restype, properties)
          if (resultOpt == None) System.err.println("Resource not found.")
          else System.out.println(Json.prettyPrint(resultOpt.get))          
        }
        
        // With no subcommand, prints the current context to stderr, substituting the placeholders
        // for unset fields.
        case _ => {
          System.err.println(s"\nUrls - Meta: ${properties.metaUrl.getOrElse("")}, Security: ${properties.secUrl.getOrElse("")}")
          System.err.println(s"User: ${properties.username.getOrElse(userdflt)}")
          System.err.println(s"Org (FQON): ${properties.org.getOrElse(orgdflt)}")
          System.err.println(s"Workspace (UUID, name): ${properties.wsuuid.getOrElse(wsdflt)}, ${properties.workspace.getOrElse(wsdflt)}")
          System.err.println(s"Environment (UUID, name): ${properties.envuuid.getOrElse(envdflt)}, ${properties.env.getOrElse(envdflt)}\n")
        }
  
      }
      
      // The command object owns a copy of the properties while it runs; they are read back only
      // after validate returns, and are always marked for saving.
      if (cmd != None) {
        cmd.get.prepare()
        cmd.get.exec()
        cmd.get.validate()
        properties = cmd.get.properties
        modified = true
      }
    } catch {
      case e: Throwable => {
        println("[ERROR]: " + e.getMessage)
        e.printStackTrace()
        System.exit(-1)
      }
    }
    
    saveProperties()
    System.exit(0)
    
  }
  
  // Expands short resource type aliases to their full names
  private def expandRestype(orig: Option[String]): Option[String] = {
    // Only the four short forms are mapped; any other string, and None, is returned unchanged.
    if (orig == Some("org"))       Some("organization")
    else if (orig == Some("orgs")) Some("organizations")
    else if (orig == Some("env"))  Some("environment")
    else if (orig == Some("envs")) Some("environments")
    else orig
  }
  
  
  /**
   * Any failure, whether a missing file, unparsable JSON or a field of the wrong type, is reported
   * as a warning and yields a CliProperties with every field None. modified is set then so that
   * the empty context is written at the end of a successful run.
   */
  def loadProperties(): CliProperties = {
    import java.io.File
    import java.io.FileInputStream
    
    var props: CliProperties = null      
    modified = false
    
    // GESTALT_CLI_HOME takes precedence; HOME is used only when it is unset.
    val home = if (System.getenv(GESTALT_CLI_HOME) == null) System.getenv("HOME") else System.getenv(GESTALT_CLI_HOME)
    if (verbose) System.err.println(s"GESTALT_CLI_HOME = '${home}'")
    val file = new File(home, GESTALT_CLI_PROPS)
    
    var stream: FileInputStream = null
    
    try {
      stream = new FileInputStream(file)
      val jsvalue = Json.parse(stream)
      props = jsvalue.as[CliProperties]
    } catch {
      case e: Throwable => {
        println("WARNING: Problem reading properties file: " + e.getMessage)
        // Creates an empty file when none exists; until something is saved into it, the next load
        // fails to parse it and warns again.
        if (!file.exists()) file.createNewFile()
        modified = true
        props = CliProperties(None,None,None,None,None,None,None,None,None,None)        
      }
    } finally {
      if (stream != null) stream.close()
    }
    
    props
  }
  
  def saveProperties() {
    import java.io.File
    import java.io.FileWriter
    import java.io.BufferedWriter
    
    // Does nothing unless some step set modified, so read-only runs leave the file as it was.
    if (modified) {
      
      try {
        val home = if (System.getenv(GESTALT_CLI_HOME) == null) System.getenv("HOME") else System.getenv(GESTALT_CLI_HOME)
        val file = new File(home, GESTALT_CLI_PROPS)
        if (!file.exists()) file.createNewFile()
        
        // FileWriter opens the file for overwriting, so the whole context replaces the previous
        // contents.
        val writer = new FileWriter(file)
        val bwriter = new BufferedWriter(writer)
        
        try {
          val json = Json.toJson(properties)
          val pretty = Json.prettyPrint(json)
          bwriter.write(pretty)
          bwriter.newLine()
        } finally {
          // Closing the buffered writer flushes it and releases the file, on the error path too.
          bwriter.close()
        }
        
      } catch {
        // Write failures are printed and swallowed, so main still exits with 0.
        case e: Throwable => {
          println("WARNING: Problem writing properties file: " + e.getMessage)
          e.printStackTrace()
        }
      }
      
    }
  }
  
  import com.calsatix.gestalt.utils.Environment

  
  /**
   * A variable that is unset becomes None, while one set to an empty string becomes Some(""). The
   * result is returned rather than stored, and modified is reset.
   */
  def loadFromEnv(): CliProperties = {
    modified = false
    CliProperties(if (System.getenv(GESTALT_CLI_BASEURL) == null) None else Some(System.getenv(GESTALT_CLI_BASEURL)),
                  if (System.getenv(GESTALT_CLI_SECURL) == null) None else Some(System.getenv(GESTALT_CLI_SECURL)),
                  if (System.getenv(GESTALT_CLI_METAURL) == null) None else Some(System.getenv(GESTALT_CLI_METAURL)),
                  if (System.getenv(GESTALT_CLI_USERNAME) == null) None else Some(System.getenv(GESTALT_CLI_USERNAME)),
                  if (System.getenv(GESTALT_CLI_USERTOKEN) == null) None else Some(System.getenv(GESTALT_CLI_USERTOKEN)),
                  if (System.getenv(GESTALT_CLI_ORG) == null) None else Some(System.getenv(GESTALT_CLI_ORG)),
                  if (System.getenv(GESTALT_CLI_WORKSPACE) == null) None else Some(System.getenv(GESTALT_CLI_WORKSPACE)),
                  if (System.getenv(GESTALT_CLI_WSUUID) == null) None else Some(System.getenv(GESTALT_CLI_WSUUID)),
                  if (System.getenv(GESTALT_CLI_ENV) == null) None else Some(System.getenv(GESTALT_CLI_ENV)),
                  if (System.getenv(GESTALT_CLI_ENVUUID) == null) None else Some(System.getenv(GESTALT_CLI_ENVUUID)))    
  }
  
  def saveToEnv(): Unit = {
    // Normalizes Some(null) to None before the values are turned into strings below.
    if (properties.baseUrl == Some(null))  properties = properties.copy(baseUrl = None)
    if (properties.secUrl == Some(null))   properties = properties.copy(secUrl = None)
    if (properties.metaUrl == Some(null))  properties = properties.copy(metaUrl = None)
    if (properties.username == Some(null)) properties = properties.copy(username = None)
    if (properties.usertoken == Some(null)) properties = properties.copy(usertoken = None)
    if (properties.org == Some(null))       properties = properties.copy(org = None)
    if (properties.workspace == Some(null)) properties = properties.copy(workspace = None)
    if (properties.env == Some(null))       properties = properties.copy(env = None)
    if (properties.envuuid == Some(null))   properties = properties.copy(envuuid = None)
    
    // Every listed field is sent, with unset ones as an empty string; for example, a None org
    // yields GESTALT_CLI_ORG set to "".
    val envvars = Map[String,String](
        GESTALT_CLI_BASEURL -> properties.baseUrl.getOrElse(""), GESTALT_CLI_SECURL -> properties.secUrl.getOrElse(""),
        GESTALT_CLI_METAURL -> properties.metaUrl.getOrElse(""), GESTALT_CLI_USERNAME -> properties.username.getOrElse(""),
        GESTALT_CLI_USERTOKEN -> properties.usertoken.getOrElse(""), GESTALT_CLI_ORG -> properties.org.getOrElse(""),
        GESTALT_CLI_WORKSPACE -> properties.workspace.getOrElse(""), GESTALT_CLI_WSUUID -> properties.wsuuid.getOrElse(""), 
        GESTALT_CLI_ENV -> properties.env.getOrElse(""), GESTALT_CLI_ENVUUID -> properties.envuuid.getOrElse(""))
        
    Environment.setEnvironment(envvars)    
    
    // Cleared so that a later saveProperties in the same run skips the file.
    modified = false
  }
  
  def updateProperties() {}
  
}
