/*
 * Runs one setup scenario against a meta API: "default" hands provider setup to
 * GestaltProviderBuilder, while "gestalt-system" and "gestalt-ui" create a UI container. The UI
 * path reads the meta URL and user token from the CLI properties. It then finds the system
 * workspace by name, then the system environment inside it. Next it picks the first CaaS provider
 * in that environment. Last, it posts the container payload, unless a container with the same name
 * already exists there. Each lookup needs the id found by the one before it, so the steps must run
 * in this order.
 */
package com.calsatix.gestalt.cli

import com.calsatix.gestalt.cli.GestaltCLI.CliProperties

import play.api.libs.json._

class SetupCommand(
    scenario: String, 
    caastype: String, 
    secretsFile: String,
    opts: GestaltConfig,
    props: CliProperties) extends CliCommand {
  
  private var _properties: CliProperties = props
  private var _scenario: String = scenario
  private var _caastype: String = caastype
  private var _secretsFile: String = secretsFile
  private var _response: Option[JsValue] = None
  
  def properties = _properties
  def response = _response
  
  def prepare(): Unit = {
    
    
    
  }
  
  /**
   * "default" passes the constructor's caastype and secretsFile straight to the builder, and the
   * other two scenario names run the same UI setup.
   */
  def exec(): Unit = {
    scenario match {
      case "default" => {
        
          GestaltProviderBuilder.setupDefaultProviders(_properties, caastype, secretsFile)
          
      }
      case "gestalt-system" => setupGestaltUI()
      case "gestalt-ui"     => setupGestaltUI()
    }
  }
  
  def validate(): Unit = {
    
  }
  
  private def setupGestaltUI() {
    System.err.println("setting up gestalt-ui...")
    
    val meta = properties.metaUrl getOrElse {???}
    val bearer = properties.usertoken getOrElse {???}
    
    // get workspace
    val workspacesUrl = s"${meta}/root/workspaces"
    val noparams = Map.empty[String,String]
    val rootws = HttpClient.sendGet(url = workspacesUrl, bearer = bearer, queryparams = noparams, timeout = 150)
    
    // The name is matched through JsValue.toString, which keeps the JSON quotes, so this is a
    // substring test: "my-gestalt-system-workspace" would also match, and the first match in the
    // array is taken.
    val wsjsonopt = rootws.get.asInstanceOf[JsArray].value filter { jsval =>
      (jsval \ "name").get.toString.contains("gestalt-system-workspace")
    } headOption
    
    // Stops the whole setup with a CLI exception when no workspace matches, because every later
    // URL is built from this id.
    val wsid = if (wsjsonopt == None) throw new GestaltCliException("No gestalt-system-workspace found.") else getId(wsjsonopt.get)
    
    val environmentsUrl = s"${meta}/root/workspaces/${wsid}/environments"
    val envsopt = HttpClient.sendGet(url = environmentsUrl, bearer = bearer, queryparams = noparams, timeout = 150)
    
    val envopt = envsopt.get.asInstanceOf[JsArray].value filter { jsval =>
      (jsval \ "name").get.toString.contains("gestalt-system-environment")
    } headOption  
    
    val envid = if (envopt == None) throw new GestaltCliException("No gestalt-system-environment found.") else getId(envopt.get)
    
    System.err.println(s"env-id = ${envid}")

    val podsurl = s"${meta}/root/environments/${envid}/containers"
    // Each provider is a (type, id) pair, and only the first whose type starts with the CaaS
    // provider prefix is used; the others are ignored.
    val caasId = GestaltProviderBuilder.lookupProviders(meta, bearer, "root", envid) collectFirst {
      case (ptype, id) if ptype.startsWith("Gestalt::Configuration::Provider::CaaS") => id
    } getOrElse { throw new GestaltCliException(s"No CaaS provider found in environment ${envid}") }
    
    System.err.println("creating the UI container...")
    // The same containers URL serves for both the lookup and the create, so the existence check
    // covers the place the container would be posted to.
    findOrCreate(meta, bearer, podsurl, podsurl, gestaltuiContainerPayload(caasId, _caastype).as[JsObject])
    
  }
  
  /**
   * toString renders a JSON string with its quotes, e.g. "abc-123", and stripping every double
   * quote leaves abc-123.
   */
  private def getId(json: JsValue): String = {
    (json \ "id").get.toString.replaceAll("\"","")
  }
  
  private def findOrCreate(meta: String, bearer: String, findurl: String, createurl: String, payload: JsObject) {
    val noparams = Map.empty[String,String]
    val found = HttpClient.sendGet(url = findurl, bearer = bearer, queryparams = noparams, timeout = 180)
    // Creates the resource only when nothing at findurl has the payload's name.
    val name = payload \ "name"
    // If the GET returned nothing, exists is false and the POST is sent; a name match compares the
    // full JSON values, not substrings.
    val exists = found.exists(_.as[Seq[JsObject]].exists(j => (j \ "name") == name))
    if (!exists) HttpClient.sendPost(createurl, Some(payload), bearer, 180)
  }
  
  private def uipayload() { }
  
  /**
   * Only the provider id comes from the caller, and the vhost labels get the fixed strings set
   * just above.
   */
  private def gestaltuiContainerPayload(caasProviderId: String, caastype: String): JsValue = {
    
    val ui_vhost = "ui_vhost"
    val gateway_vhost = "gateway_vhost"

  Json.parse(s"""
				|{
				|  "name": "gestalt-ui",
				|  "properties": {
				|    "cpus": 0.25,
				|    "memory": 128,
				|    "accepted_resource_roles": [
				|      "production",
				|      "*"
				|    ],
				|    "env": {
				|      "META_API_URL": "https://meta.test.example",
				|      "SEC_API_URL": "https://security.test.example"
				|	 },
				|    "num_instances": 1,
				|    "network": "BRIDGE",
				|    "container_type": "DOCKER",
				|    "image": "calsatix/gestalt-ui-react:1.0.0-4f51027a",
				|    "provider": {
				|      "id": "${caasProviderId}"
				|    },
				|    "labels": {
				|    	"HAPROXY_0_VHOST": "${ui_vhost}",
				|    	"HAPROXY_GROUP": "external"
				|	 },
				|    "port_mappings": [
				|      {
				|        "name": "public-url",
				|        "protocol": "tcp",
				|        "container_port": 8000,
				|        "expose_endpoint": true,
				|        "virtual_hosts": [
				|          "${gateway_vhost}"
				|        ]
				|      }
				|    ]
				|  }
				|}
				|
	""".stripMargin)
  }
  
}
