/*
 * Logs a user into the Gestalt security service from command-line arguments and saved CLI
 * properties. prepare resolves the username, password and the security and meta URLs, deriving
 * either URL from a base URL when it isn't given directly, and folds them into a copy of the
 * properties. exec sends the login with those resolved values and keeps the JSON reply. validate
 * checks that reply for an access token, stores the token in the properties and prints the reply.
 * The properties and the reply are mutable state passed between these three calls, in that order.
 */
package com.calsatix.gestalt.cli

import org.rogach.scallop._
import play.api.libs.json.JsDefined
import play.api.libs.json.JsUndefined
import play.api.libs.json.Json
import play.api.libs.json.JsValue

import com.calsatix.gestalt.cli.GestaltCLI.CliProperties

class LoginCommand(
    opts: GestaltConfig,
    props: CliProperties) extends CliCommand {
  
  /**
   * Starts as the given properties and is replaced by updated copies in prepare and validate;
   * callers read the result back through properties.
   */
  private var _properties: CliProperties = props
  private var _username: Option[String] = None
  private var _password: Option[String] = None
  private var _security: Option[String] = None
  private var _meta: Option[String] = None
  private var _response: Option[JsValue] = None
  
  
  def properties = _properties
  def response = _response
  
  def prepare(): Unit = {
    val baseurl = opts.login.opt[String]("url") toOption
    val securl  = opts.login.opt[String]("security") toOption
    val metaurl = opts.login.opt[String]("meta") toOption
    
    _username = opts.login.trailArg[String]("username").toOption
    if (_username == None) {
      if (this.properties.username != None) {
        _username = this.properties.username
      }
    }
    
    _password = opts.login.trailArg[String]("password") toOption
    
    // Throws when exactly one of security and meta is given; neither or both pass. '--url' may
    // accompany both, in which case the explicit URLs win.
    if (!(securl == None && metaurl == None) && (securl == None || metaurl == None)) {
      throw new GestaltCliException("Invalid options.  Use either '--url' or '--security' and '--meta'")
    }
    
    _security = securityFromBaseUrl(securl, baseurl, properties.secUrl)
    
    _meta = metaFromBaseUrl(metaurl, baseurl, properties.metaUrl)
    
    _properties = properties.copy(baseUrl = baseurl, secUrl = _security, metaUrl = _meta, username = _username)
  }
      
  /**
   * A missing username or password becomes "unknown"; secUrl must already be set, normally by
   * prepare.
   */
  def exec(): Unit = _response = {
    
    GestaltSecurity.login(
            this.properties.username.getOrElse("unknown"), 
            _password.getOrElse("unknown"),
            this.properties.secUrl.get)    
  }
  
  def validate(): Unit = {
    val tokenopt = if (response == None) None else {
      // A reply without access_token is treated as a failed login and aborts with the usage text.
      val token = response.get \ "access_token" match {
        case u: JsUndefined => throw new GestaltCliException("Login error.  Usage: gestalt login username password [--url <url>] [--meta <url>] [--security <url>]")
        case ok: JsDefined => ok.value
      }

      // store the token without its JSON quotes
      _properties = properties.copy(
          username = _username, 
          usertoken = Some(token.toString().filter { _ != '"'}))
      
      Some(token)
    }
    
    if (_response != None) {
      Console.println(Json.prettyPrint(_response.get))
      Console.err.println(s"Logged into ${_security.get} as ${this.properties.username.get}")
    }
  }
  
  private def securityFromBaseUrl(securl: Option[String], baseurl: Option[String], propurl: Option[String]): Option[String] = {
    if (securl == None) {
      if (baseurl == None) properties.secUrl else {
        
        val hostprefix = "security."
        
        val url = baseurl.get
        val protocol = if (url.toLowerCase().startsWith("https")) "https" else "http"
        // Splitting on colons yields the scheme, then the host with its leading slashes, then the
        // port if there is one.
        val flds = url.split(":")
        
        // A path after the host or port, even a lone trailing slash, is dropped.
        val hostpostfix = (if (flds.tail.head.startsWith("//")) {
          flds.tail.head.substring(2)
        } else flds.tail.head).takeWhile(_ != '/')
        
        val host = if (hostpostfix == "localhost") hostpostfix else hostprefix + hostpostfix
        
        val port = if (flds.tail.length > 1) Some(flds.tail.tail.head.takeWhile(_ != '/').toInt) else {
          if (host == "localhost") Some(9455) 
          else {
            if (protocol == "https") Some(443) else Some(80)
          }
        }
        
        val portstr = if (port.isEmpty) "" else ":" + port.get
        
        Some(s"${protocol}://${host}${portstr}")
      }
    } else securl
  }
  
  private def metaFromBaseUrl(metaurl: Option[String], baseurl: Option[String], propurl: Option[String]): Option[String] = {
    if (metaurl == None) {
      if (baseurl == None) properties.metaUrl else {
        
        val hostprefix = "meta."
        
        val url = baseurl.get
        val protocol = if (url.toLowerCase().startsWith("https")) "https" else "http"
        
        val flds = url.split(":")
        
        // A path after the host or port, even a lone trailing slash, is dropped.
        val hostpostfix = (if (flds.tail.head.startsWith("//")) {
          flds.tail.head.substring(2)
        } else flds.tail.head).takeWhile(_ != '/')
        
        val host = if (hostpostfix == "localhost") hostpostfix else hostprefix + hostpostfix
        
        val port = if (flds.tail.length > 1) Some(flds.tail.tail.head.takeWhile(_ != '/').toInt) else {
          // Same derivation as for the security URL, with prefix "meta." and 14374 as the default
          // port for localhost.
          if (host == "localhost") Some(14374) 
          else {
            if (protocol == "https") Some(443) 
            else Some(80)
          }
        }
        
        val portstr = if (port.isEmpty) "" else ":" + port.get
        
        Some(s"${protocol}://${host}${portstr}")
      }
      
    } else metaurl
  }  
}
