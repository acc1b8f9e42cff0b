/*
 * Builds the JSON payloads for the Gestalt providers (database, security, CaaS, messaging,
 * logging, lambda executors and laser, policy, Kong and gateway manager) and posts them to a meta
 * service over HTTP. Each builder takes one parsed secrets section, plus the ids of providers it
 * links to or runs on, and returns a JsValue without side effects. The setup methods read the
 * secrets file with parseSecrets and post payloads in dependency order. Each returned id is
 * extracted by getId and fed into later payloads. setupDefaultProviders creates the stack under
 * the root org, while setupLambdaProviders and setupGatewayProviders first map existing providers
 * by resource type and reuse matches through getOrCreateProvider. The caasType string, compared
 * against the CaaSTypes values, is passed through to choose the network defaults, start commands
 * and CaaS resource type.
 */
package com.calsatix.gestalt.cli

import play.api.libs.json._
import com.calsatix.gestalt.cli.GestaltCLI.CliProperties
import com.calsatix.gestalt.utils.json.JsonUtils._

/**
 * Holds no mutable state: members are defs or constant strings, so payloads are rebuilt on every
 * call and nothing carries over between setup runs.
 */
object GestaltProviderBuilder {

  /**
   * The accepted caasType values, always compared with == so the match is exact and
   * case-sensitive. caasProvider throws on any other string, while the lookup code in the setup
   * methods treats any unmatched string as DC/OS.
   */
  object CaaSTypes {
    val DCOS  = "dcos"
    val KUBE  = "kube"
    val SWARM = "swarm"
  }

  /**
   * A def, so each call parses a fresh JsValue. setupDefaultProviders posts it to create the
   * workspace under the root org.
   */
  def defaultWorkspace = Json.parse(
  	"""
  	{
	 		"name" : "gestalt-system-workspace",
	 		"description" : "Gestalt System Workspace"
		}
		""")

	/**
	 * The environment created inside that workspace, typed as development.
	 */
	def defaultEnvironment = Json.parse(
  	"""
  	{
	 		"name" : "gestalt-system-environment",
	 		"description" : "Gestalt System Environment",
    	"properties" : {
     		"environment_type" : "development"
   		}
		}
		""")
    
	/**
	 * The name must stay gestalt-laser-environment, because setupLambdaProviders finds an existing
	 * laser environment by comparing against exactly this name before it creates one.
	 */
	def laserEnvironment = Json.parse(
  	"""
  	{
	 		"name" : "gestalt-laser-environment",
	 		"description" : "Gestalt Laser Environment",
    	"properties" : {
     		"environment_type" : "development"
   		}
		}
		""")

  // Reads the whole secrets file through GestaltMeta.payloadFromFile and decodes it into
  // CLISecrets with parseAs. An unreadable file raises a RuntimeException naming the path;
  // decoding problems are handled by parseAs, which is given the message prefix.
  def parseSecrets(file: String): CLISecrets = {
    val payload = GestaltMeta.payloadFromFile(Some(file))
          .getOrElse { throw new RuntimeException(s"error reading config from file: ${file}") }
    parseAs[CLISecrets](payload, "Error parsing CLI Secrets File : ")
  }

  // PORT sits inside quotes in the template, so it is always emitted as a JSON string: a port of
  // 5432 comes out as "5432". The private env block is left empty.
  def dbProvider(secrets: DBSecrets): JsValue = {
  // Each value goes into the JSON text as a JSON string (JsString), quoted and escaped.
  Json.parse(s"""
			{
			  "name": "default-postgres-provider",
			  "description": "The gestalt database",
			  "resource_type": "Gestalt::Configuration::Provider::Data::PostgreSQL",
			  "properties": {
			    "config": {
			      "env": {
			        "public": {
			          "USER": ${JsString(secrets.username)},
			          "PASSWORD": ${JsString(secrets.password)},
			          "HOSTNAME": ${JsString(secrets.host)},
			          "PORT": "${secrets.port}",
			          "PROTOCOL": ${JsString(secrets.protocol)}
			        },
			        "private": {
			        }
			      }
			    },
			    "services": []
			  }
			}
		""")
  }

  /**
	 * Create the gestalt-security provider JSON. The output of this function should
	 * be a valid payload for POST /{fqon}/environments/{envId}/providers
	 */  
  def securityProvider(secrets: SecuritySecrets): JsValue = {
    // With Some(r), this yields a fragment that starts with a comma and is placed right after
    // PROTOCOL in the template. With None it is the empty string, so the public object ends at
    // PROTOCOL and the JSON still parses.
    val realm = secrets.realm map {r => s"""
			, "REALM": ${JsString(r)}
    """ } getOrElse ""
  
  // The realm fragment is interpolated after PROTOCOL; as in dbProvider, PORT is quoted into a
  // JSON string.
  Json.parse(s"""
  		{
	  		"name": "default-security-provider",
	  		"description": "The Default Security Provider",
	  		"resource_type": "Gestalt::Configuration::Provider::Security",
	  		"properties": {
	    		"config": {
	      		"env": {
	        		"public": {
	          		"KEY": ${JsString(secrets.key)},
	          		"SECRET": ${JsString(secrets.secret)},
	          		"HOSTNAME": ${JsString(secrets.host)},
	          		"PORT": "${secrets.port}",
	          		"PROTOCOL": ${JsString(secrets.protocol)}
			          ${realm}
	        		},
	        		"private": {
							}
	      		}
	    		},
	    		"services": []
	  		}
			}
			""")
  }
    
  /**
	 * Create the Docker, K8s, DC/OS CaaS provider JSON. The output of this function should
	 * be a valid payload for POST /{fqon}/environments/{envId}/providers
	 */    
  def caasProvider(secrets: CaaSSecrets, caasType: String): JsValue = {

		import CaaSTypes._
				
		// Optional comma-separated network names become an array of name objects: Some("a,b")
		// gives [{"name":"a"},{"name":"b"}]. Names are not trimmed, so a space after a comma stays
		// part of the next name.
		val networksListJson = secrets.networks.map { n =>
      JsArray(n.split(",").map { n => Json.obj("name" -> n) })
		}
		// Branches on caasType in the order swarm, DC/OS, Kubernetes; any other value throws
		// GestaltCliException. Swarm falls back to the local Docker Unix socket when no URL is
		// set. The Kubernetes branch reads kubeconfig with .get, so it requires a kubeconfig and
		// stores it as the data property.
		if (caasType == SWARM) Json.obj(
      "name" -> "default-swarm-provider",
      "description" -> "The Default Swarm Provider",
      "resource_type" -> "Gestalt::Configuration::Provider::CaaS::Docker",
      "properties" -> Json.obj(
        "config" -> Json.obj(
          "url" -> secrets.url.getOrElse[String]("unix:///var/run/docker.sock"),
          "networks" -> networksListJson
        ),
        "locations" -> Json.arr(),
        "environments" -> Json.arr("development")
      )
    )
		else if (caasType == DCOS) {
      // DC/OS needs a URL; without one this throws before any JSON is built.
      val url = secrets.url.getOrElse(throw new RuntimeException("DCOS provider requires URL"))
      // An explicit auth object from the secrets wins. Otherwise Basic auth is assembled from
      // username and password, each defaulting to the empty string.
      val auth = secrets.auth.getOrElse{
        Json.obj(
          "scheme" -> "Basic",
          "username" -> secrets.username.getOrElse[String](""),
          "password" -> secrets.password.getOrElse[String]("")
        )
      }
      // Networks default to HOST and BRIDGE when none are given, and accept_any_cert defaults to
      // false. loadBalancerGroups is joined with commas, so Seq("a","b") gives haproxyGroup "a,b",
      // and a missing value gives "external".
      Json.obj(
				"name" -> "default-dcos-provider",
				"description" -> "The Default DC/OS Provider",
				"resource_type" -> "Gestalt::Configuration::Provider::CaaS::DCOS",
				"properties" -> Json.obj(
				  "schema" -> "http://schemas.example/schemas/compute::marathon.json",
					"config" -> Json.obj(
						"url" -> url,
						"auth" -> auth,
						"networks" -> networksListJson.getOrElse[JsValue](Json.arr(Json.obj("name" -> "HOST"), Json.obj("name" -> "BRIDGE"))),
						"appGroupPrefix" -> secrets.appGroupPrefix,
						"accept_any_cert" -> secrets.acceptAnyCert.getOrElse[Boolean](false),
						"dcos_cluster_name" -> secrets.dcosClusterName,
						"marathon_framework_name" -> secrets.marathonFrameworkName,
						"haproxyGroup" -> secrets.loadBalancerGroups.getOrElse(Seq("external")).mkString(","),
						"secret_url" -> secrets.dcosSecretUrl,
						"secret_support" -> secrets.dcosSecretSupport,
						"secret_store" -> secrets.dcosSecretStore
					),
					"locations" -> Json.arr(Json.obj(
						"name" -> "us-west-1",
						"enabled" -> "true"
					)),
					"environments" -> Json.arr("development")
				)
			)
		}
		else if (caasType == KUBE) Json.obj(
			"name" -> "default-kubernetes-provider",
			"description" -> "The Default Kubernetes Provider",
			"resource_type" -> "Gestalt::Configuration::Provider::CaaS::Kubernetes",
			"properties" -> Json.obj(
				"config" -> Json.obj(
				  "env" -> Json.obj(
				    "public" -> Json.obj(),
				    "private" -> Json.obj()
		      ),
					"networks" -> networksListJson
				),
				"services" -> Json.arr(),
				"locations" -> Json.arr(),
				"data" -> s"${secrets.kubeconfig.get}"
			)
		)
		else throw new GestaltCliException(s"Invalid CaaS type: '${caasType}'. Must be '${DCOS}' or '${KUBE}' or '${SWARM}'.")
	}

  // Data-only RabbitMQ provider: it carries only host and port, with the port quoted into a JSON
  // string, and has no linked providers or services.
  def rabbitProvider(secrets: RabbitSecrets): JsValue = {
  Json.parse(s"""
				 {
				   "name": "default-rabbit-provider",
				   "description": "The data only rabbit provider",
				   "resource_type": "Gestalt::Configuration::Provider::Messaging::RabbitMQ",
				   "properties": {
				     "config": {
				       "env": {
				         "public": {
             				"SERVICE_HOST" : ${JsString(secrets.host)},
                 		"SERVICE_PORT" : "${secrets.port}"
				         },
				         "private": {}
				       }
				     },
				     "linked_providers": [],
				     "services": []
				   }
				 }
 			""")
  }

  // Builds a logging provider whose single container runs on the compute provider computeId.
  // Elasticsearch settings always go into the private env as strings. DC/OS host, port and
  // protocol are added only when dcosConfig is present, and its service-account credentials and
  // auth are each added only when that nested value is also present.
  def loggingProvider(secrets: LoggingSecrets, caasType: String, computeId: String): JsValue = {
    import secrets._
    // An explicit network wins. Otherwise DC/OS gets BRIDGE and every other CaaS type gets the
    // empty string.
    val network = serviceConfig.network.getOrElse {
      if (caasType == CaaSTypes.DCOS) "BRIDGE" else ""
    }
    
    // container_port is fixed at 9000 and service_port is sent as 0. A configured vhost becomes a
    // one-element virtual_hosts list; none gives an empty list.
    val svcPortMapping = Json.obj(
      "name"            -> "service",
      "protocol"        -> "tcp",
      "expose_endpoint" -> true,
      "container_port"  -> 9000,
      "service_port"    -> 0,
      "virtual_hosts"   -> serviceConfig.vhost.map(Seq(_)).getOrElse[Seq[String]](Seq.empty[String])
    )
    
    // JsObject ++ merges the key sets, so the optional DCOS_* entries are absent, not null, when
    // their Options are None.
    val privateEnv = Json.obj(
      "ES_CLUSTER_NAME"  -> esConfig.esClusterName,
      "ES_COMPUTE_TYPE"  -> esConfig.esComputeType,
      "ES_COLD_DAYS"     -> esConfig.esColdDays.toString,
      "ES_HOT_DAYS"      -> esConfig.esHotDays.toString,
      "ES_SERVICE_HOST"  -> esConfig.esServiceHost,
      "ES_SERVICE_PORT"  -> esConfig.esServicePort.toString,
      "ES_SNAPSHOT_REPO" -> esConfig.esSnapshotRepo
    ) ++ JsObject(dcosConfig.map({dcos => Seq(
      "DCOS_HOST"     -> JsString(dcos.dcosHost),
      "DCOS_PORT"     -> JsString(dcos.dcosPort.toString),
      "DCOS_PROTOCOL" -> JsString(dcos.dcosProtocol)
    )}).getOrElse(Seq.empty)) ++ JsObject(Seq(
      dcosConfig.flatMap(_.dcosSvcAccountCreds).map("DCOS_SVC_ACCOUNT_CREDS" -> JsString(_)),
      dcosConfig.flatMap(_.dcosAuth).map("DCOS_AUTH" -> JsString(_))
    ).flatten)
    
    
    // The public env holds SERVICE_VHOST_0_PROTOCOL only when vhostProto is set; flatten drops the
    // None, which can leave the object empty.
    Json.obj(
      "name" -> "default-logging-provider",
      "description" -> "The default logging provider",
      "resource_type" -> "Gestalt::Configuration::Provider::Logging",
      "properties" -> Json.obj(
        "config" -> Json.obj(
          "env" -> Json.obj(
            "public" -> JsObject(Seq(
              serviceConfig.vhostProto.map(JsString(_)).map("SERVICE_VHOST_0_PROTOCOL" -> _)
            ).flatten),
            "private" -> privateEnv
          )
        )
      ),
      "linked_providers" -> Json.arr(),
      "services" -> Seq(
        Json.obj(
          "init" -> Json.obj(
            "binding" -> "eager",
            "singleton" -> true
          ),
          "container_spec" -> Json.obj(
            "name" -> "logging-provider",
            "properties" -> Json.obj(
              "cpus" -> 0.5,
              "memory" -> 1024.0,
              "env" -> Json.obj(
                "JAVA_OPTS" -> "-Xmx768m"
              ),
              "num_instances" -> 1,
              "network" -> network,
              "container_type" -> "DOCKER",
              "image" -> serviceConfig.image,
              "force_pull" -> true,
              "health_checks" -> Json.arr(),
              "provider" -> Json.obj(
                "id" -> computeId
              ),
              "labels" -> Json.obj(),
              "port_mappings" -> Seq(svcPortMapping)
            )
          )
        )
      )
    )
    
  }

  // Builds the laser (lambda) provider. It links to the database, security and rabbit providers by
  // id plus every executor id. Its single container runs on computeId, and its private env points
  // back at meta compute through the URL parsed below. caasType selects the default network, the
  // start command and the port mapping.
  def laserProvider(secrets: LaserSecrets, executorIds: Seq[String], laserFQON: String, securityId: String, computeId: String, rabbitId: String, dbId: String, caasType: String): JsValue = {
    import secrets._

    // Executors are named by position: ids Seq(x, y) become EXECUTOR_0 for x and EXECUTOR_1 for y,
    // so reordering executorIds renames the links.
    val executorLinksPayloads = executorIds.zipWithIndex map { case (pid,idx) =>
      Json.obj(
        "name" -> s"EXECUTOR_${idx}",
        "id"   -> pid,
        "location" -> "dcos"
      )      
    }
    
    val urlParse = "^(http|https)://(.*):([0-9]+)$".r
    val (protocol, host, port) = secrets.caasConfig.computeUrl match {
      case urlParse(p, h, port) => (p, h, port)
      // Any other form, including a URL with no port, stops payload building with an exception
      // that carries the offending URL.
      case _ => throw new Exception("Failed to parse URL parts for meta compute host: " + secrets.caasConfig.computeUrl)
    }
  
    // The protocol defaults to HTTP. The value none, in any letter case, sends an empty list and
    // so no health checks. Any other value is passed through unchanged into one check at /health
    // on port index 0.
    val healthChecks = {
      val hcProto = secrets.caasConfig.healthCheckProtocol.getOrElse("HTTP")
      if (hcProto.equalsIgnoreCase("none")) Seq.empty
      else Seq(Json.obj(
        "grace_period_seconds"     -> 300,
        "interval_seconds"         -> 60,
        "max_consecutive_failures" -> 3,
        "path"                     -> "/health",
        "port_index"               -> 0,
        "port_type"                -> "index",
        "protocol"                 -> hcProto,
        "timeout_seconds"          -> 20
      ))
    }
    
    // An explicit network wins. Otherwise DC/OS uses HOST and every other type uses BRIDGE. The
    // result also drives the command and the port mapping, and is exported as META_NETWORK_NAME.
    val network = secrets.caasConfig.network.getOrElse {
      if (caasType == CaaSTypes.DCOS) "HOST" else "BRIDGE"
    }
    val isHostNetworking = (network == "HOST")
    // These are plain string literals, not interpolated, so $PORT0 and $HOSTNAME are sent
    // literally in cmd. On DC/OS with host networking the HTTP port comes from PORT0; on DC/OS
    // without it the port is fixed at 9000. On swarm, ADVERTISE_HOSTNAME is set from HOSTNAME.
    val command = {
      if (caasType == CaaSTypes.DCOS) {
        if (isHostNetworking) "./bin/gestalt-laser -Dhttp.port=$PORT0 -J-Xmx1024m"
        else "./bin/gestalt-laser -Dhttp.port=9000   -J-Xmx1024m"
      }
      else if (caasType == CaaSTypes.SWARM) "ADVERTISE_HOSTNAME=$HOSTNAME ./bin/gestalt-laser -J-Xmx1024m"
      else "./bin/gestalt-laser -J-Xmx1024m"
    }
    
    // Holds the fields common to every case; ++ below merges in the case-specific port fields.
    val basePortMapping = Json.obj(
      "name" -> "service",
      "protocol" -> "tcp",
      "expose_endpoint" -> true,
      "virtual_hosts" -> serviceConfig.laserVHost.map(Seq(_)).getOrElse[Seq[String]](Seq.empty[String])
    )
    
    // Host networking asks for host_port 0 with service_port 9000. Otherwise the container listens
    // on 9000, and servicePortOverride becomes service_port only on swarm. On other types the
    // override is ignored here but is still exported as SERVICE_PORT_OVERRIDE.
    val specificPortMapping = if (isHostNetworking) {
      Json.obj(
        "host_port" -> 0,
        "service_port" -> 9000
      )
    } else {
      secrets.serviceConfig.servicePortOverride match {
        case Some(servicePortOverride) if caasType==CaaSTypes.SWARM => Json.obj(
          "container_port" -> 9000,
          "service_port"   -> servicePortOverride
        )
        case _ => Json.obj("container_port" -> 9000)
      }
    }
    
    val svcPortMapping = basePortMapping ++ specificPortMapping

    // Every value is a string. Unset scheduler settings fall back to these defaults:
    // MANAGEMENT_PORT 60501, MAX_COOL_CONNECTION_TIME 15, EXECUTOR_HEARTBEAT_TIMEOUT 1000,
    // EXECUTOR_HEARTBEAT_MILLIS 500, MIN_COOL_EXECUTORS 1, SCALE_DOWN_TIME_SECONDS 15. Compute
    // credentials appear under both the META_* and META_COMPUTE_* keys. Optional entries are added
    // only when present; SERVICE_PORT_OVERRIDE is also dropped for 0, and SERVICE_HOST_OVERRIDE
    // for a blank host.
    val privateEnv = Json.obj(
      "LAMBDA_DATABASE_NAME"     -> serviceConfig.dbName,

      "RABBIT_MONITOR_TOPIC"     -> queueConfig.monitorTopic,
      "RABBIT_RESPONSE_TOPIC"    -> queueConfig.responseTopic,
      "RABBIT_LISTEN_ROUTE"      -> queueConfig.listenRoute,
      "RABBIT_MONITOR_EXCHANGE"  -> queueConfig.monitorExchange,
      "RABBIT_RESPONSE_EXCHANGE" -> queueConfig.responseExchange,
      "RABBIT_EXCHANGE"          -> queueConfig.listenExchange,
      
      "META_PROTOCOL"            -> protocol,
      "META_PORT"                -> port,
      "META_HOSTNAME"            -> host,
      "META_PASSWORD"            -> caasConfig.computePassword,
      "META_USER"                -> caasConfig.computeUsername,
      "META_COMPUTE_PASSWORD"    -> caasConfig.computePassword,
      "META_COMPUTE_USERNAME"    -> caasConfig.computeUsername,
      "META_COMPUTE_HOST"        -> caasConfig.computeUrl,
      "META_COMPUTE_FQON"        -> laserFQON,
      "META_COMPUTE_PROVIDER_ID" -> computeId,
      "META_NETWORK_NAME"        -> network,

      "GESTALT_SCHEDULER"        -> "true",
      "MANAGEMENT_PORT"          -> schedulerConfig.laserExecutorPort.map(_.toString()).getOrElse[String]("60501"),
      
      "MAX_COOL_CONNECTION_TIME" -> schedulerConfig.laserMaxCoolConnectionTime.getOrElse(15).toString,
      "EXECUTOR_HEARTBEAT_TIMEOUT" -> schedulerConfig.laserExecutorHeartbeatTimeout.getOrElse(1000).toString,
      "EXECUTOR_HEARTBEAT_MILLIS"  -> schedulerConfig.laserExecutorHeartbeatPeriod.getOrElse(500).toString,
      "MANAGEMENT_PROTOCOL"      -> "ws",
      "MIN_COOL_EXECUTORS"       -> schedulerConfig.globalMinCoolExecutors.getOrElse(1).toString,
      "SCALE_DOWN_TIME_SECONDS"  -> schedulerConfig.globalScaleDownTimeSecs.getOrElse(15).toString
    ) ++ JsObject(Seq(
      schedulerConfig.laserAdvertiseHostname.map(JsString(_)).map("ADVERTISE_HOSTNAME" -> _),
      schedulerConfig.esHost.map(JsString(_)).map("ES_HOST" -> _),
      schedulerConfig.esPort.map(i => JsString(i.toString)).map("ES_PORT" -> _),
      schedulerConfig.esProtocol.map(JsString(_)).map("ES_PROTOCOL" -> _),
      secrets.serviceConfig.laserEthernetPort.map(JsString(_)).map("ETHERNET_PORT" -> _),
      secrets.serviceConfig.servicePortOverride.filter(_ != 0).map(i => JsString(i.toString)).map("SERVICE_PORT_OVERRIDE" -> _),
      secrets.serviceConfig.serviceHostOverride.filter(_.trim.nonEmpty).map(JsString(_)).map("SERVICE_HOST_OVERRIDE" -> _)
    ).flatten)
    
    // linked_providers lists the three fixed links first and the executor links after them. Every
    // link carries location dcos whatever the caasType.
    Json.obj(
      "name" -> "default-laser-provider",
      "description" -> "The Default laser provider",
      "resource_type" -> "Gestalt::Configuration::Provider::Lambda",
      "properties" -> Json.obj(
        "config" -> Json.obj(
          "env" -> Json.obj(
            "public" -> Json.obj(),
            "private" -> privateEnv
          )
        )
      ),
      "linked_providers" -> (Seq(
        Json.obj(
          "name" -> "LAMBDA_DATABASE",
          "id"   -> dbId,
          "location" -> "dcos"
        ),
        Json.obj(
          "name" -> "GESTALT_SECURITY",
          "id"   -> securityId,
          "location" -> "dcos"
        ),
        Json.obj(
          "name" -> "RABBIT",
          "id"   -> rabbitId,
          "location" -> "dcos"
        )
      ) ++ executorLinksPayloads),
      "services" -> Seq(
        Json.obj(
          "init" -> Json.obj(
            "binding" -> "eager",
            "singleton" -> true
          ),
          "container_spec" -> Json.obj(
            "name" -> "lambda-provider",
            "properties" -> Json.obj(
              "cpus" -> serviceConfig.laserCpu,
              "memory" -> serviceConfig.laserMem,
              "accepted_resource_roles" -> Seq("production","*"),
              "env" -> Json.obj(),
              "num_instances" -> 1,
              "network" -> network,
              "container_type" -> "DOCKER",
              "image" -> serviceConfig.laserImage,
              "force_pull" -> true,
              "health_checks" -> healthChecks,
              "provider" -> Json.obj(
                "id" -> computeId
              ),
              "labels" -> Json.obj(),
              "port_mappings" -> Seq(svcPortMapping),
              "cmd" -> command
            )
          )
        )
      )
    )
    
  }

  // Builds one executor provider from its secrets. For name py, the provider is named py-executor
  // with description The py executor, and metaType is appended to the executor resource type.
  def executorPayload(secrets: ExecutorSecrets): JsValue = {
    Json.parse(s"""
      {
			  "name": ${JsString(secrets.name + "-executor")},
			  "description": ${JsString("The " + secrets.name + " executor")},
			  "resource_type": ${JsString("Gestalt::Configuration::Provider::Lambda::Executor::" + secrets.metaType)},
			  "properties": {
			    "config": {
			      "env": {
			        "public": {
			          "IMAGE": ${JsString(secrets.image)},
			          "NAME": ${JsString(secrets.name)},
			          "CMD": ${JsString(secrets.cmd)},
			          "RUNTIME": ${JsString(secrets.runtime)}
			        },
			        "private": {
			        }
			      }
			    },
			    "services": []
			  }
			}
			""")
  }

  // Builds the policy provider, linked to the laser and rabbit providers, with one container
  // running on computeId. The network defaults to BRIDGE for every CaaS type. Health checks follow
  // the laser rule: none, in any case, sends an empty list; otherwise one check runs at /health on
  // port index 0.
  def policyProvider(secrets: PolicySecrets, computeId: String, laserId: String, rabbitId: String, caasType: String): JsValue = {
    import secrets._
    
    val network = secrets.network.getOrElse("BRIDGE")
    
    val healthChecks = {
      val hcProto = secrets.healthCheckProtocol.getOrElse("HTTP")
      if (hcProto.equalsIgnoreCase("none")) Seq.empty
      else Seq(Json.obj(
        "grace_period_seconds"     -> 300,
        "interval_seconds"         -> 60,
        "max_consecutive_failures" -> 3,
        "path"                     -> "/health",
        "port_index"               -> 0,
        "port_type"                -> "index",
        "protocol"                 -> hcProto,
        "timeout_seconds"          -> 20
      ))
    }
    // The private env carries the rabbit exchange and route plus the laser credentials straight
    // from the secrets. The only port mapping is container port 9000, with no service_port or
    // virtual hosts.
    Json.obj(
      "name" -> "default-policy-provider",
      "description" -> "The Default Policy Provider",
      "resource_type" -> "Gestalt::Configuration::Provider::Policy",
      "properties" -> Json.obj(
        "config" -> Json.obj(
          "env" -> Json.obj(
            "public" -> Json.obj(),
            "private" -> Json.obj(
              "RABBIT_EXCHANGE" -> rabbitExchange,
              "RABBIT_ROUTE" -> rabbitRoute,
              "LASER_USER" -> laserUser,
              "LASER_PASSWORD" -> laserPassword
            ) // private
          ) // env
        ) // config
      ),
      "linked_providers" -> Seq(
        Json.obj(
          "name" -> "LASER",
          "id"   -> laserId,
          "location" -> "dcos"
        ),
        Json.obj(
          "name" -> "RABBIT",
          "id"   -> rabbitId,
          "location" -> "dcos"
        )
      ),    
      "services" -> Seq(
        Json.obj(
          "init" -> Json.obj(
            "binding" -> "eager",
            "singleton" -> true
          ),
          "container_spec" -> Json.obj(
            "name" -> "gestalt-policy-provider",
            "properties" -> Json.obj(
              "cpus" -> 0.2,
              "memory" -> 768,
              "accepted_resource_roles" -> Seq("production", "*"),
              "env" -> Json.obj(),
              "num_instances" -> 1,
              "network" -> network,
              "container_type" -> "DOCKER",
              "image" -> secrets.image,
              "force_pull" -> true,
              "health_checks" -> healthChecks,
              "provider" -> Json.obj(
                "id" -> computeId
              ),
              "labels" -> Json.obj(),
              "port_mappings" -> Seq(
                Json.obj(
                  "name" -> "service",
                  "protocol" -> "tcp",
                  "container_port" -> 9000,
                  "expose_endpoint" -> true
                )
              )
            )
          )
        )
      )
    )
  }  

  // Builds the Kong provider, linked to the Postgres provider dbId, with one container on
  // computeId. It has two port mappings: public-url on container port 8000 and service on 8001.
  def kongProvider(secrets: KongSecrets, dbId: String, computeId: String, caasType: String): JsValue = {
  	
  	// Seq(option).flatten turns an optional vhost into a list of zero or one entry: Some("v")
  	// gives Seq("v") and None gives an empty list.
  	val gatewayVhosts = Seq(secrets.gatewayVHost).flatten
  	val serviceVhost  = Seq(secrets.serviceVHost).flatten
  	
    // An explicit external protocol wins. Otherwise DC/OS gets https and every other type gets
    // http.
    val externalProtocol = secrets.externalProtocol.getOrElse {
      if (caasType == CaaSTypes.DCOS) "https" else "http"
    }

    // Unlike the other services, this check probes path / on port index 1. That index is the
    // second mapping below: container port 8000 is index 0 and 8001 is index 1.
    val healthChecks = {
      val hcProto = secrets.healthCheckProtocol.getOrElse("HTTP")
      if (hcProto.equalsIgnoreCase("none")) Seq.empty
      else Seq(Json.obj(
        "grace_period_seconds"     -> 300,
        "interval_seconds"         -> 60,
        "max_consecutive_failures" -> 3,
        "path"                     -> "/",
        "port_index"               -> 1,
        "port_type"                -> "index",
        "protocol"                 -> hcProto,
        "timeout_seconds"          -> 20
      ))
    }
    
    // Only Kubernetes gets the cluster advertise and listen addresses, which are merged into the
    // private env. $(POD_IP) is sent as literal text because the string is not interpolated.
    val kubeEnvVars = {
      if ( caasType == CaaSTypes.KUBE ) Json.obj(
        "KONG_CLUSTER_ADVERTISE" -> "$(POD_IP):7946",
        "KONG_CLUSTER_LISTEN"    -> "$(POD_IP):7946"
      )
      else Json.obj()
    }
    
    // The network defaults to BRIDGE for every CaaS type.
    val network = secrets.network.getOrElse("BRIDGE")
    
    // A missing servicePort is sent as service_port 0 on the public-url mapping; the service
    // mapping has no service_port at all.
    Json.obj(
      "name" -> "default-kong-provider",
      "description" -> "The default gestalt kong provider",
      "resource_type" -> "Gestalt::Configuration::Provider::Kong",
      "properties" -> Json.obj(
        "config" -> Json.obj(
          "env" -> Json.obj(
            "public" -> Json.obj(
              "USERNAME" -> "unuse",
              "PASSWORD" -> "currently"
            ),
            "private" -> (Json.obj(
              "KONG_LUA_PACKAGE_PATH" -> "/usr/local/custom/?.lua;;",
              "KONG_CUSTOM_PLUGINS" -> "gestalt-security-kong",
              "POSTGRES_NAME" -> secrets.dbName
            ) ++ kubeEnvVars)
          ),
          "external_protocol" -> externalProtocol
        )
      ),
      "linked_providers" -> Seq(
        Json.obj(
          "name" -> "POSTGRES",
          "id"   -> dbId
        )
      ),
      "services" -> Seq(
        Json.obj(
          "init" -> Json.obj(
            "binding" -> "eager",
            "singleton" -> true
          ),
          "container_spec" -> Json.obj(
            "name" -> "default-kong",
            "properties" -> Json.obj(
              "cpus" -> 0.2,
              "memory" -> 1024,
              "accepted_resource_roles" -> Seq("production", "*"),
              "env" -> Json.obj(),
              "num_instances" -> 1,
              "network" -> network,
              "container_type" -> "DOCKER",
              "image" -> secrets.image,
              "force_pull" -> true,
              "health_checks" -> healthChecks,
              "provider" -> Json.obj(
                "id" -> computeId
              ),
              "labels" -> Json.obj(),
              "port_mappings" -> Seq(
                Json.obj(
                  "name" -> "public-url",
                  "protocol" -> "tcp",
                  "container_port" -> 8000,
                  "service_port" -> secrets.servicePort.getOrElse[Int](0),
                  "expose_endpoint" -> true,
                  "virtual_hosts" -> gatewayVhosts
                ),
                Json.obj(
                  "name" -> "service",
                  "protocol" -> "tcp",
                  "container_port" -> 8001,
                  "expose_endpoint" -> true,
                  "virtual_hosts" -> serviceVhost
                )
              ) // port_mappings
            ) // properties
          ) // container_spec
        ) // service object
      ) // services list
    ) // outer object
  } // def kongProvider(...)

  // Builds the gateway manager, linked to kong, the gateway database and security, with one
  // container on computeId listening on port 9000.
  def gatewayProvider(secrets: GatewaySecrets, kongId: String, dbId: String, computeId: String, securityId: String): JsValue = {
    
    // Gives zero or one virtual host, as in kongProvider.
    val gatewayVhosts = Seq(secrets.gatewayVHost).flatten
    
    val network = secrets.network.getOrElse("BRIDGE")
    
    val healthChecks = {
      val hcProto = secrets.healthCheckProtocol.getOrElse("HTTP")
      if (hcProto.equalsIgnoreCase("none")) Seq.empty
      else Seq(Json.obj(
        "grace_period_seconds"     -> 300,
        "interval_seconds"         -> 60,
        "max_consecutive_failures" -> 3,
        "path"                     -> "/health",
        "port_index"               -> 0,
        "port_type"                -> "index",
        "protocol"                 -> hcProto,
        "timeout_seconds"          -> 20
      ))
    }

    // GATEWAY_DATABASE_NAME is always present. SERVICE_PORT_OVERRIDE is added only for a non-zero
    // override, and SERVICE_HOST_OVERRIDE only for a host that is not blank after trimming.
    val envVars = Json.obj(
      "GATEWAY_DATABASE_NAME" -> secrets.dbName
    ) ++ JsObject(Seq(
        secrets.servicePortOverride.filter(_ != 0).map(i => JsString(i.toString)).map("SERVICE_PORT_OVERRIDE" -> _),
        secrets.serviceHostOverride.filter(_.trim.nonEmpty).map(JsString(_)).map("SERVICE_HOST_OVERRIDE" -> _)
    ).flatten)
    
    Json.obj(
      "name" -> "default-gateway-provider",
      "description" -> "The default Gestalt Gateway Provider",
      "resource_type" -> "Gestalt::Configuration::Provider::GatewayManager",
      "properties" -> Json.obj(
        "config" -> Json.obj(
          "env" -> Json.obj(
            "public" -> Json.obj(),
            "private" -> envVars
          )
        )
      ),
      "linked_providers" -> Seq(
        Json.obj(
          "name" -> "KONG_0",
          "id" -> kongId,
          "location" -> "dcos"
        ),
        Json.obj(
          "name" -> "GATEWAY_DATABASE",
          "id" -> dbId,
          "location" -> "dcos"
        ),
        Json.obj(
          "name" -> "GESTALT_SECURITY",
          "id" -> securityId,
          "location" -> "dcos"
        )
      ),
      "services" -> Seq(
        Json.obj(
          "init" -> Json.obj(
            "binding" -> "eager",
            "singleton" -> true
          ),
          "container_spec" -> Json.obj(
            "name" -> "default-gateway-provider",
            "properties" -> Json.obj(
              "cpus" -> 0.25,
              "memory" -> 768,
              "accepted_resource_roles" -> Seq("production", "*"),
              "env" -> Json.obj(),
              "num_instances" -> 1,
              "network" -> network,
              "container_type" -> "DOCKER",
              "image" -> secrets.image,
              "force_pull" -> true,
              "health_checks" -> healthChecks,
              "provider" -> Json.obj(
                "id" -> computeId
              ),
              "labels" -> Json.obj(),
              "port_mappings" -> Seq(
                Json.obj(
                  "name" -> "service",
                  "protocol" -> "tcp",
                  "container_port" -> 9000,
                  "expose_endpoint" -> true,
                  "virtual_hosts" -> gatewayVhosts
                ) ++ secrets.servicePortOverride.map { p =>
                  // service_port is merged in for any defined override, so Some(0) gives
                  // service_port 0 here even though the env var above is left out for 0.
                  Json.obj("service_port" -> p)
                }.getOrElse(Json.obj())
              )
            )
          )
        )
      )
    )
  }
    
	/**
	 * Reads the id field and strips every double quote from its JSON text: the JSON string abc
	 * renders as "abc" with quotes and comes back as abc. A response with no id makes .get throw.
	 */
	def getId(json: JsValue): String = (json \ "id").get.toString.replaceAll("\"", "")

	/**
	 * This is the main method to bootstrap Gestalt.  
	 */ 
	def setupDefaultProviders(props: CliProperties, caasType: String, secretsFile: String): Unit = {

		// Creation order follows the ids each payload embeds. The order is workspace, the two
		// environments, db, security, CaaS, rabbit, then the executors. Laser needs db, security,
		// CaaS, rabbit and the executors; policy needs CaaS, laser and rabbit; kong needs db and
		// CaaS; gateway needs kong, db, CaaS and security.
		System.err.println("creating default providers...")

		val secrets = parseSecrets(secretsFile)
	 
    // The meta URL and user token are required. Either one missing throws after the secrets file
    // is parsed but before any request is sent.
    val meta   = props.metaUrl getOrElse {throw new RuntimeException("missing meta url")}
    val bearer = props.usertoken getOrElse {throw new RuntimeException("missing bearer token")}
    
    // Everything this method creates goes under the root org.
    val baseUrl = s"${meta}/root"
    
    System.err.println("creating default workspace...")
    // Each .get after map(getId) turns a failed call into an exception, so a failure ends the run
    // and the later steps are not attempted.
    val workspaceId = HttpClient.sendPost(s"${baseUrl}/workspaces", Some(defaultWorkspace), bearer, 180)
    .map(getId)
    .get

    System.err.println(s"creating default environment in workspace (${workspaceId})...")
    val environmentId = HttpClient.sendPost(s"${baseUrl}/workspaces/${workspaceId}/environments", Some(defaultEnvironment), bearer, 180)
    .map(getId)
    .get

    System.err.println("creating environment for laser containers...")
    // A second environment in the same workspace; its id forms the containers path that the laser
    // provider receives as META_COMPUTE_FQON.
    val laserEnvId = HttpClient.sendPost(s"${baseUrl}/workspaces/${workspaceId}/environments", Some(laserEnvironment), bearer, 180)
    .map(getId)
    .get
    
    val laserFQON = s"/root/environments/${laserEnvId}/containers"
    
    // All providers are posted to the org-level providers URL, not to either new environment.
    val providerUrl = s"${baseUrl}/providers"
    
    System.err.println("creating the db provider...")
    val dbPayload = dbProvider(secrets.database)
    val dbProviderId = HttpClient.sendPost(providerUrl, Some(dbPayload), bearer, 180)
    .map(getId)
    .get
    
    System.err.println("creating the security provider...")
    val secPayload = securityProvider(secrets.security)
    val securityId = HttpClient.sendPost(providerUrl, Some(secPayload), bearer, 180)
    .map(getId)
    .get
    
    // A caasId in the secrets reuses that provider as is, and the caas section is never read.
    // Otherwise the caas section is required, because .get throws when it is absent.
    val caasId = if (secrets.caasId.isDefined) {
      val id = secrets.caasId.get
			println(s"using the caas provider ${id}")    	
    	id
    } else {
    	println("creating the caas provider...")
			val caasPayload = caasProvider(secrets.caas.get, caasType)
			HttpClient.sendPost(providerUrl, Some(caasPayload), bearer, 180)
			.map(getId)
			.get    	
    }

		System.err.println("creating the rabbit provider...")
    val rabbitPayload = rabbitProvider(secrets.rabbit)
    val rabbitId = HttpClient.sendPost(providerUrl, Some(rabbitPayload), bearer, 180)
    .map(getId)
    .get
    
    System.err.println("creating the laser executor provider(s)...")
    // Posts one executor per configured entry, in order. The ids keep that order, which fixes the
    // EXECUTOR_n names in the laser links.
    val executorIds = secrets.laser.executors.map { exec =>
    	val execPayload = executorPayload(exec)
    	HttpClient.sendPost(providerUrl, Some(execPayload), bearer, 180)
      .map(getId)    	
      .get
    }
    
		System.err.println("creating the laser provider...")
    // Argument order matters: laserProvider takes the CaaS id as computeId, followed by the rabbit
    // id, then the db id.
    val laserPayload = laserProvider(secrets.laser, executorIds, laserFQON, securityId, caasId, rabbitId, dbProviderId, caasType)
    val laserId = HttpClient.sendPost(providerUrl, Some(laserPayload), bearer, 180)
    .map(getId)
    .get

		System.err.println("creating the policy provider...")
    // Policy runs on the CaaS provider and links to laser and rabbit, so it has to follow both.
    val policyPayload = policyProvider(secrets.policy, caasId, laserId, rabbitId, caasType)
    val policyId = HttpClient.sendPost(providerUrl, Some(policyPayload), bearer, 180)
    .map(getId)
    .get

		System.err.println("creating the kong provider...")
    // Kong needs only the db and CaaS ids, and must precede the gateway, which links to it.
    val kongPayload = kongProvider(secrets.kong, dbProviderId, caasId, caasType)
    val kongId = HttpClient.sendPost(providerUrl, Some(kongPayload), bearer, 180)
    .map(getId)
    .get

    System.err.println("creating the gateway manager service...")
    val gwmPayload = gatewayProvider(secrets.gateway, kongId, dbProviderId, caasId, securityId)
    val gwmId = HttpClient.sendPost(providerUrl, Some(gwmPayload), bearer, 180)
    .map(getId)
    .get

		
  }

  // Lists one environment's providers with expand=true and maps each full resource_type to its id.
  // If two providers share a type, toMap keeps the later one, so only one id per type survives.
  def lookupProviders(meta: String, bearer: String, fqon: String, envuuid: String): Map[String, String] = {
  	val url = s"${meta}/${fqon}/environments/${envuuid}/providers"
    val providers = HttpClient.sendGet(url, bearer, Map("expand"->"true"), 150).get.as[Seq[JsObject]]
    providers.map { provider =>
      val id = (provider \ "id").as[String]
      // toString gives the quoted JSON string, so the quotes are stripped as in getId.
      val providerTypeName = (provider \ "resource_type").get.toString().replaceAll("\"", "")
      (providerTypeName -> id)
    }.toMap
  }
  
  // Adds the lambda stack to an existing environment, reusing providers already there. Lookups run
  // under the root org whatever fqon is passed, while new providers are posted to fqon's
  // environment. The laser provider itself is always posted, never looked up.
  def setupLambdaProviders(meta: String, bearer: String, fqon: String, envuuid: String, secretsFile: String, caasType: String): Unit = {

	  System.err.println("creating lambda providers...")
	  val secrets = parseSecrets(secretsFile)

    System.err.println("lookup default workspace...")
    // The workspace id comes from the environment's properties.workspace.id with the quotes
    // stripped. It is used only when a laser environment has to be created.
    val wsId = HttpClient.sendGet(s"${meta}/${fqon}/environments/${envuuid}", bearer, Map.empty, 180)
    .map { js =>
    		(js \ "properties" \ "workspace" \ "id").get.toString().replaceAll("\"", "")
    }
    .get
    
    println("wsID = " + wsId)
    
    val providerMap = lookupProviders(meta, bearer, "root", envuuid)
    println("providermap = " + providerMap)
    
    println("creating environment for laser containers...")
    // Reuses the first environment in the org named gestalt-laser-environment. Only when none is
    // found is a new one posted into the workspace found above.
    val laserEnvId = HttpClient.sendGet(s"${meta}/${fqon}/environments", bearer, Map.empty, 180)
    .flatMap { json =>
      // The response is cast to JsArray, so a body that is not an array throws a
      // ClassCastException.
      json.asInstanceOf[JsArray].value
      .filter { j => (j\"name").get.toString().replaceAll("\"", "") == "gestalt-laser-environment" }
      .map(getId).headOption
    }
    .getOrElse {
    	HttpClient.sendPost(s"${meta}/${fqon}/workspaces/${wsId}/environments", Some(laserEnvironment), bearer, 180)
    	.map(getId)
    	.get
    }
    
    val laserFQON = s"/root/environments/${laserEnvId}/containers"
    
    val providerUrl = s"${meta}/${fqon}/environments/${envuuid}/providers"

    System.err.println("lookup or create the core providers ...")
    
    System.err.println("getting the db provider")
    
    val dbType    = "Gestalt::Configuration::Provider::Data::PostgreSQL"
    val dbPayload = dbProvider(secrets.database)
    
    val dbProviderId = getOrCreateProvider(providerMap, bearer, dbType, providerUrl, Some(dbPayload))

    System.err.println("getting the security provider...")
    
    val secPayload = securityProvider(secrets.security)
    val secType    = "Gestalt::Configuration::Provider::Security"
    val securityId = getOrCreateProvider(providerMap, bearer, secType, providerUrl, Some(secPayload))
    
    
    System.err.println("getting the caas provider..." + caasType)
    
    // With no caas section the payload is None; getOrCreateProvider uses it only when no CaaS
    // provider of the matching type exists.
    val caasPayload = secrets.caas.map( c => caasProvider(c, caasType) )
    // Each CaaS type is looked up under the resource type that caasProvider gives it.
    val caasTypeName = {
      // Any caasType other than kube or swarm, including an unrecognized one, is looked up as
      // DC/OS.
      if (caasType == CaaSTypes.KUBE) "Gestalt::Configuration::Provider::CaaS::Kubernetes"
      else if (caasType == CaaSTypes.SWARM) "Gestalt::Configuration::Provider::CaaS::Docker"
      else "Gestalt::Configuration::Provider::CaaS::DCOS"
    }
    val caasId = getOrCreateProvider(providerMap, bearer, caasTypeName, providerUrl, caasPayload)
    
    
		System.err.println("getting the rabbit provider...")
		
    val rabbitPayload = rabbitProvider(secrets.rabbit)
    // A prefix, not a full type: prefix matching in getOrCreateProvider finds
    // Gestalt::Configuration::Provider::Messaging::RabbitMQ.
    val rabbitType    = "Gestalt::Configuration::Provider::Messaging"
    val rabbitId = getOrCreateProvider(providerMap, bearer, rabbitType, providerUrl, Some(rabbitPayload))
    
    System.err.println("creating the laser executor provider(s)...")
    val executorType = "Gestalt::Configuration::Provider::Lambda::Executor"
    
    // Don't care how many executors are configured, just use what's there...
    val executorOpts = getExecutors(providerMap, executorType)
    // Existing executors win outright. If any provider type starts with the executor prefix, none
    // are created from the secrets, even when the secrets list more.
    val executorIds = {
    	if (!executorOpts.isEmpty) executorOpts
    	else {
		    secrets.laser.executors.map { exec =>
		    	val execPayload = executorPayload(exec)
		    	HttpClient.sendPost(providerUrl, Some(execPayload), bearer, 180)
		      .map(getId)    	
		      .get
		    }    		
    	}
    }
    
		System.err.println("getting the laser provider...")
    val laserPayload = laserProvider(secrets.laser, executorIds, laserFQON, securityId, caasId, rabbitId, dbProviderId, caasType)
    val laserId = HttpClient.sendPost(providerUrl, Some(laserPayload), bearer, 180)
    .map(getId)
    .get
    
  }
  
  // Returns the id for every key that starts with providerType. Because providerMap holds one
  // entry per resource type, this gives one id per distinct executor type, in the map's key order;
  // no matches give an empty list.
  def getExecutors(providerMap: Map[String,String], providerType: String): Seq[String] = {
  	val executorTypes = providerMap.keys.toSeq.filter(_ startsWith providerType)
  	executorTypes map { executorType =>
  		providerMap.get(executorType).get
  	}
  }
  
  // Returns the id of the first key starting with providerType, so the prefix Messaging matches
  // Messaging::RabbitMQ. When several keys match, the map's iteration order decides. With no match
  // the payload is posted and its new id returned.
  def getOrCreateProvider(providerMap: Map[String,String], bearer: String, providerType: String, providerUrl: String, payload: Option[JsValue]) = {
    val firstType = providerMap.keys.toSeq.filter(_ startsWith providerType).headOption
  	firstType map { baseType =>
  		providerMap.get(baseType).get
  	} getOrElse {
    	HttpClient.sendPost(providerUrl, payload, bearer, 180)
    	.map(getId)
    	.get  		
  	}
  }
  
  
  // Adds kong and the gateway manager to an environment. Database, security and CaaS are reused
  // when the root-org lookup finds a matching type prefix, and created otherwise. Kong and the
  // gateway are always posted, kong first because the gateway payload needs its id.
  def setupGatewayProviders(meta: String, bearer: String, fqon: String, envuuid: String, secretsFile: String, caasType: String): Unit = {

	  System.err.println("creating gateway provider...")
	  val secrets = parseSecrets(secretsFile)

    val providerMap = lookupProviders(meta, bearer, "root", envuuid)
    println("providermap = " + providerMap)

    val providerUrl = s"${meta}/${fqon}/environments/${envuuid}/providers"
    
    System.err.println("lookup or create the core providers ...")
    
    System.err.println("getting the db provider")
    
    val dbType    = "Gestalt::Configuration::Provider::Data::PostgreSQL"
    val dbPayload = dbProvider(secrets.database)
    
    val dbProviderId = getOrCreateProvider(providerMap, bearer, dbType, providerUrl, Some(dbPayload))
    
    System.err.println("getting the security provider...")
    
    val secPayload = securityProvider(secrets.security)
    val secType    = "Gestalt::Configuration::Provider::Security"
    val securityId = getOrCreateProvider(providerMap, bearer, secType, providerUrl, Some(secPayload))
    
    System.err.println("getting the caas provider..." + caasType)
    
    // As in setupLambdaProviders, a missing caas section matters only when no CaaS provider of the
    // matching type exists.
    val caasPayload = secrets.caas.map( c => caasProvider(c, caasType) )
    val caasTypeName = {
      if (caasType == CaaSTypes.KUBE) "Gestalt::Configuration::Provider::CaaS::Kubernetes"
      else if (caasType == CaaSTypes.SWARM) "Gestalt::Configuration::Provider::CaaS::Docker"
      else "Gestalt::Configuration::Provider::CaaS::DCOS"
    }
    val caasId = getOrCreateProvider(providerMap, bearer, caasTypeName, providerUrl, caasPayload)
    
    // Kong runs on the reused or new CaaS provider and links to the database found above.
    val kongPayload = kongProvider(secrets.kong, dbProviderId, caasId, caasType)
    val kongId = HttpClient.sendPost(providerUrl, Some(kongPayload), bearer, 180)
    .map(getId)
    .get

    // The gateway links to the kong just created plus the reused database and security providers.
    val apigatewayPayload = gatewayProvider(secrets.gateway, kongId, dbProviderId, caasId, securityId)
    val apigatewayId = HttpClient.sendPost(providerUrl, Some(apigatewayPayload), bearer, 180)
    .map(getId)
    .get
    
    System.err.println("Gateway providers configured...")
  }

  def setupPolicyProvider(meta: String, bearer: String, fqon: String, envuuid: String): Unit = {

	  System.err.println("creating Policy provider...")

    System.err.println("lookup default workspace...")
    
    val providerUrl = s"${meta}/${fqon}/environments/${envuuid}/providers"
    
  }
  
}
