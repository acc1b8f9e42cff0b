/*
 * Builds URLs on a meta service from CLI options and stored CliProperties, then sends GET, POST,
 * PUT or DELETE requests through HttpClient and passes back its JSON result. Each public operation
 * matches a resource-type string to one URL shape. In lookups, explicit org, workspace and
 * environment arguments win over the matching props values; create and update take almost
 * everything from props. Create and update first read their JSON body from a file via
 * payloadFromFile, and a None payload from a bad file is still passed on. schemaResource makes two
 * requests in order: the resource-type list, then the schema for the matching type's id.
 */
package com.calsatix.gestalt.cli

import play.api.libs.json._
import com.calsatix.gestalt.cli.GestaltCLI.CliProperties

object GestaltMeta {

  
  /**
   * True only when GESTALT_CLI_DEBUG is "true" in any letter case; an unset variable gives null,
   * and equalsIgnoreCase(null) is false, so debug stays off.
   */
  val debug = "true".equalsIgnoreCase(System.getenv("GESTALT_CLI_DEBUG"))
  
  
  /**
   * Fetches one resource or a list, chosen by restype, which defaults to "organizations". Each
   * case resolves org, workspace and environment from the arguments first and then props. Every
   * request sends expand and transform as query parameters through their toString ("true" or
   * "false"). props.metaUrl must be set, because .get on None throws NoSuchElementException before
   * any request.
   */
  def getByResourceType(
      restype: Option[String], 
      org: Option[String], 
      workspace: Option[String], 
      env: Option[String], 
      uuid: Option[String],
      expand: Boolean,
      transform: Boolean,      
      props: CliProperties) : Option[JsValue] = {

    // Org path prefix with a trailing slash, or empty when neither org nor props.org is set; only
    // the "organizations" case uses it. Example: org None with props.org Some("a.b") gives "a.b/",
    // so the URL is <meta>/a.b/orgs.
    val parentOrg = if (org == None) {
      if (props.org == None) "" else s"${props.org.get}/"
    } else {
      s"${org.get}/"
    }
    // A missing token becomes an empty bearer string; the request is still sent.
    val bearer = props.usertoken.getOrElse("")
    
    restype.getOrElse("organizations") match {
      case "organizations" => {
        val url = s"${props.metaUrl.get}/${parentOrg}orgs"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)
      }
      case "organization" => {
        // With a uuid the org is looked up by id under /organizations; otherwise it is looked up
        // by name, falling back to props.org and then "root".
        val url = if (uuid == None) {
          if (org == None) {
            s"${props.metaUrl.get}/${(props.org.getOrElse("root"))}"
          } else {
            s"${props.metaUrl.get}/${org.get}"
          }
        } else {
          s"${props.metaUrl.get}/organizations/${uuid.get}"
        }
        
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)
      }
      case "workspaces" => {
        // Listing workspaces falls back to root when no org is known. The single-resource cases
        // below fall back to an empty segment instead, which gives a path such as
        // <meta>//workspaces/<id>.
        val orgfqon = org.getOrElse(props.org.getOrElse("root"))
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)
      }
      case "workspace" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)
      }
      case "environments" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)
      }
      case "environment" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        // Environment, lambda and container lookups are addressed directly under the org's
        // environments path, not nested under a workspace.
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)        
      }
      case "lambdas" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}/lambdas"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)        
      }
      case "lambda" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val lambdauuid = uuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}/lambdas/${lambdauuid}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)        
      }
      case "containers" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(???))
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}/containers"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)          
      }
      case "container" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}/containers/${uuid.getOrElse(???)}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                  
      }
      case "providers" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        // Providers and the policy list are nested under both workspace and environment, so both
        // ids must resolve to non-empty values for a well-formed path.
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/providers"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)         
      }
      case "provider" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val provideruuid = uuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/providers/${provideruuid}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)         
      }
      case "policies" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/policies"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)        
      }
      case "policy" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val policyuuid = uuid.getOrElse("")
        // A single policy is fetched at org level by its id, not under the environment path used
        // for the policy list.
        val url = s"${props.metaUrl.get}/${orgfqon}/policies/${policyuuid}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                
      }
      case "entitlements" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.env.getOrElse(""))
        // Entitlements, groups and users are org-level collections; only orgfqon and, for single
        // items, uuid reach the URL.
        val url = s"${props.metaUrl.get}/${orgfqon}/entitlements"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                
      }
      case "entitlement" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val resuuid = uuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/entitlements/${resuuid}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                        
      }
      case "groups" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.env.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/groups"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                        
      }
      case "group" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val lambdauuid = uuid.getOrElse(props.env.getOrElse(""))
        // The group id comes straight from uuid; when uuid is absent the path ends in /groups/
        // with a trailing slash.
        val url = s"${props.metaUrl.get}/${orgfqon}/groups/${uuid.getOrElse("")}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                
      }
      case "users" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.env.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/users"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                
      }
      case "user" => {
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val wsuuid = workspace.getOrElse(props.wsuuid.getOrElse(""))
        val envuuid = env.getOrElse(props.envuuid.getOrElse(""))
        val url = s"${props.metaUrl.get}/${orgfqon}/users/${uuid.getOrElse("")}"
        HttpClient.sendGet(url, bearer, Map("expand" -> expand.toString, "transform" -> transform.toString), 150)                        
      }
      // Any other type prints a message and returns None without sending a request. Because
      // matching is exact, this includes a type such as "Lambda" with different case.
      case _ => {
        println("GET - Resource Type not recognized.")
        None
      }
    }    
  }
  
  /**
   * POSTs the JSON read from filename to the collection URL for restype. The default "help"
   * matches no case and returns None. Apart from the organization case, which also reads org, the
   * path comes only from props: org defaults to root, and workspace and environment ids default to
   * empty strings. The file is read before dispatch, so an unknown type still opens it.
   */
  def createResource(
      restype: Option[String], filename: Option[String], 
      org: Option[String], workspace: Option[String], env: Option[String], props: CliProperties): Option[JsValue] = {
  
    val bearer = props.usertoken.getOrElse("")
    val payload = payloadFromFile(filename)
    
    restype.getOrElse("help") match {
      case "organization" => {
        
        // When org is a plain name and props.org is set, a trailing dot is added to props.org. In
        // every other case props.org is used as is, or root when props has no org. Example:
        // props.org "root" with org Some("dev") gives "root."; with org Some("a.b") it gives "root".
        val parent = {
          if (org == None || org.get.contains(".") || props.org == None) {
            s"${props.org.getOrElse("root")}"
          } else {
            s"${props.org.get}."
          }
        }
        
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        // The new org is posted to its parent's own URL. Example: props.org Some("root") with org
        // Some("dev") posts to <meta>/root.; with org None it posts to <meta>/root.
        val url = s"${props.metaUrl.get}/${parent}"
        
        HttpClient.sendPost(url,payload,bearer,150)
        
      }
      case "workspace" => {
        
        val orgfqon = props.org.getOrElse("root")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces"
        HttpClient.sendPost(url,payload,bearer,150)        
      }
      case "environment" => {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments"
        HttpClient.sendPost(url,payload,bearer,150)            
      }
      case "lambda" =>  {
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        // Lambdas and containers are created under /environments/<envuuid>. Providers, policies,
        // rules and entitlements below are created under the workspace-and-environment path.
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}/lambdas"
        HttpClient.sendPost(url,payload,bearer,150)            
      }
      case "container" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/environments/${envuuid}/containers"
        HttpClient.sendPost(url,payload,bearer,150)   
      }
      case "provider" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/providers"
        HttpClient.sendPost(url,payload,bearer,150)   
      }
      case "policy" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/policies"
        HttpClient.sendPost(url,payload,bearer,150)   
      }
      case "rule" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        // Rules are posted to a rules path beneath the environment's policies collection, not
        // beneath a specific policy id.
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/policies/rules"
        HttpClient.sendPost(url,payload,bearer,150)           
      }
      case "entitlement" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/entitlements"
        HttpClient.sendPost(url,payload,bearer,150)           
      }
      case "group" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        // Groups and users are created at org level, so the workspace and environment ids do not
        // affect the URL.
        val url = s"${props.metaUrl.get}/${orgfqon}/groups"
        HttpClient.sendPost(url,payload,bearer,150)
      }
      case "user" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/users"
        HttpClient.sendPost(url,payload,bearer,150)
      }
      case _ => {
        println("GET - Resource Type not recognized.")
        None
      }
    }
  }

  /**
   * Same dispatch as createResource, but sends PUT. Each URL ends at a collection path, and no
   * resource id is appended. The payload is read from the file before dispatch, and org is only
   * consulted for the organization case.
   */
  def updateResource(
      restype: Option[String], filename: Option[String], 
      org: Option[String], workspace: Option[String], env: Option[String], props: CliProperties): Option[JsValue] = {
    
    val bearer = props.usertoken.getOrElse("")
    val payload = payloadFromFile(filename)
    
    restype.getOrElse("help") match {
      case "organization" => {
        
        // Follows the same parent rule as createResource: props.org gets a trailing dot only when
        // org is a plain name and props.org is set.
        val parent = {
          if (org == None || org.get.contains(".") || props.org == None) {
            s"${props.org.getOrElse("root")}"
          } else {
            s"${props.org.get}."
          }
        }
        
        val orgfqon = org.getOrElse(props.org.getOrElse(""))
        val url = s"${props.metaUrl.get}/${parent}"
        
        HttpClient.sendPut(url,payload,bearer,150)
        
      }
      case "workspace" => {
        
        val orgfqon = props.org.getOrElse("root")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces"
        HttpClient.sendPut(url,payload,bearer,150)        
      }
      case "environment" => {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments"
        HttpClient.sendPut(url,payload,bearer,150)            
      }
      case "lambda" =>  {
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        // Lambda and container updates use the workspace-and-environment path. createResource and
        // getByResourceType address them directly under /environments/<envuuid>.
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/lambdas"
        HttpClient.sendPut(url,payload,bearer,150)            
      }
      case "container" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/containers"
        HttpClient.sendPut(url,payload,bearer,150)   
      }
      case "provider" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/providers"
        HttpClient.sendPut(url,payload,bearer,150)   
      }
      case "policy" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/policies"
        HttpClient.sendPut(url,payload,bearer,150)   
      }
      case "entitlement" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/entitlements"
        HttpClient.sendPut(url,payload,bearer,150)           
      }
      case "group" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/groups"
        HttpClient.sendPut(url,payload,bearer,150)
      }
      case "user" =>  {
        
        val orgfqon = props.org.getOrElse("root")
        val wsuuid = props.wsuuid.getOrElse("")
        val envuuid = props.envuuid.getOrElse("")
        val url = s"${props.metaUrl.get}/${orgfqon}/users"
        HttpClient.sendPut(url,payload,bearer,150)
      }
      case _ => {
        println("GET - Resource Type not recognized.")
        None
      }
    }    
  }

  
  /**
   * Sends a DELETE built from the explicit fqon and metaUrl rather than props, and returns Unit,
   * so callers get no response. Every case except organization calls uuid.get, so a None uuid
   * throws NoSuchElementException before any request. Unknown types do nothing.
   */
  def deleteResource(restype: String, fqon: String, uuid: Option[String], 
      metaUrl: String, usertoken: String): Unit = {
    restype match {
      case "organization" => {
        // Deleting an organization targets its own fqon path, and uuid is ignored.
        val url = s"${metaUrl}/${fqon}"
        HttpClient.sendDelete(url,usertoken,150)
      }
      case "workspace" => {
        val url = s"${metaUrl}/${fqon}/workspaces/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)        
      }
      case "environment" => {
        val url = s"${metaUrl}/${fqon}/environments/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)
      }
      case "lambda" => {
        // Lambdas, containers, providers, policies and entitlements are deleted at org level by
        // id, whatever workspace or environment they belong to.
        val url = s"${metaUrl}/${fqon}/lambdas/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)        
      }
      case "container" => {
        val url = s"${metaUrl}/${fqon}/containers/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)        
      }
      case "provider" => {
        val url = s"${metaUrl}/${fqon}/providers/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)        
      }
      case "policy" => {
        val url = s"${metaUrl}/${fqon}/policies/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)        
      }
      case "entitlement" => {
        val url = s"${metaUrl}/${fqon}/entitlements/${uuid.get}"
        HttpClient.sendDelete(url,usertoken,150)        
      }      
      case "group" => {
        val url = s"${metaUrl}/${fqon}/groups/${uuid.get}"
        // No request is sent for groups or users; only the refusal is printed to stderr.
        System.err.println("Groups cannot be deleted from the CLI.")
        None
      }
      case "user" => {
        val url = s"${metaUrl}/${fqon}/users/${uuid.get}"
        System.err.println("Users cannot be deleted from the CLI.")
        None        
      }
      case _ => None
    }    
  }
  
  def setupGestaltServices(meta: String, bearer: String) = {
  }
  
  /**
   * POSTs a license resource named "Default-License-1" to <meta>/root/licenses, with the license
   * text under properties.data. When license is None, the built-in value is used. The response is
   * discarded.
   */
  def updateLicense(meta: String, bearer: String, license: Option[String]): Unit = {
    val lic = license.getOrElse(
        "ABwwGgQUVS9uKF73AyeP06JhgH17LNOBxB8CAgQAPEWRItlr1xdoJnalqW2vcmujpdB2WfCG3ShwuovCtFO/mhMmhktOwYDl6xBKihC8lBhwLeAtyi61R2b6UwTSkMiRqyIdcRMGc+Eqozm3XanhVpCXATsUawQFfqGdu/rUVFCGRq1J129gwJ1EVVtYab1GvFjib30c8ZInWLI0PBazyZZyda9f5xdys2mqeLtSJDI3960c1xwBQJyRvXIG9ZZgceU0koG/5kF8+I/4fUrkjzSKdcy6iXgTIDyC+i3bictfaT2X3Yhoo63PSlXU4IFrZ8CMtWOmffpahmuwCBGPq0VIuvSVnZzYNw8yN/d8lbMarXp2wjU/Kd2HRP1nZ57l8GXF2H2iKj4rPGLAtNn8XYFPh7jviWD8RSS8eeeWMVPCaHsza10G8jhonLZEsAB+fkQdmb5R"
    )
    
    val payload = Some(Json.obj(
        "name" -> "Default-License-1",
        "description" -> "Default Example license",
        "properties" -> Json.obj(
            "data" -> lic
        )))
        
    val url = s"${meta}/root/licenses"
    HttpClient.sendPost(url, payload,  bearer, 150)

  }
  
  private def findOrCreateProvider(ptype: String, payload: JsObject, props: CliProperties, force: Boolean = true) = {
    val existing = if (force == false) None else ()
    
    val provider = if (existing == None) {
      val bearer = props.usertoken.getOrElse("")
      val orgfqon = (props.org.getOrElse("root"))
      val wsuuid = (props.wsuuid.getOrElse(""))
      val envuuid = (props.envuuid.getOrElse(""))
      // Unlike the public methods, a missing metaUrl becomes an empty string here instead of
      // throwing, which leaves a path starting with "/".
      val url = s"${props.metaUrl.getOrElse("")}/${orgfqon}/workspaces/${wsuuid}/environments/${envuuid}/providers"
      HttpClient.sendPost(url,Some(payload),bearer,150)      
    }
    else ()
    
    provider
  }
  
  /**
   * With restype Some("list"), returns the raw resource-type list. Otherwise it returns the schema
   * of the first type whose name contains restype, ignoring case. A None restype reaches
   * restype.get and throws NoSuchElementException. Example: "env" matches a name such as
   * "Environment"; because find stops at the first hit, an earlier name that also contains "env"
   * wins.
   */
  def schemaResource(restype: Option[String],
    props: CliProperties): Option[JsValue] = {
    
    val bearer = props.usertoken.getOrElse("")
    val params = Map[String,String]()
    
    val resourceTypesUrl = s"${props.metaUrl.get}/root/resourcetypes"
        
    if (restype == Some("list")) HttpClient.sendGet(resourceTypesUrl, bearer, params, 150) 
    else {
      // Get list of all resource types
      // A failed request becomes an empty array, so nothing is found and the method returns None.
      // A body that is not a JSON array throws ClassCastException at the cast.
      val restypes = HttpClient.sendGet(resourceTypesUrl, bearer, params, 150).getOrElse(JsArray()).asInstanceOf[JsArray].value.toList    
      
      val search = restype.get.toLowerCase
      
      // Find the type to get the id.
      val rtype = restypes.find { jval =>      
        (jval \ "name").get.toString.toLowerCase.contains(search)
      }
      
      if (rtype == None) {
        None
      } 
      else {
        // The id's toString also carries JSON quotes, which the filter strips. For example,
        // "\"42\"" becomes 42, giving <meta>/root/resourcetypes/42/schema.
        val schemaUrl = s"${props.metaUrl.get}/root/resourcetypes/${(rtype.get \ "id").get.toString.filter(_ != '"')}/schema"
        HttpClient.sendGet(schemaUrl, bearer, params, 150)
      }
    }
  } 
  
  
  /**
   * Parses a whole file as JSON into Some. A None filename prints an error and returns None. Any
   * Throwable raised while parsing is printed and turned into None, and the stream is closed in
   * finally either way. The file is opened before the try, so a missing file throws
   * FileNotFoundException to the caller instead of returning None.
   */
  def payloadFromFile(filename: Option[String]): Option[JsValue] = {
    if (filename == None) {
      System.err.println(s"Error - Must provide valid filename")
      None
    } else {
      val stream = new java.io.FileInputStream(filename.get)
      try {
        val json = Json.parse(stream)    
        Some(json)
      } catch {
        case e: Throwable => {
          System.err.println(s"Error - ${e.getMessage}")
          None
        }
      } finally {
        stream.close()
      }
    }
  }
  
}
