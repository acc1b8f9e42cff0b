/*
 * Case classes describe the CLI's configuration for the database, security, CaaS, logging, laser,
 * policy, kong, rabbit and gateway, and the CLISecrets companion holds the Play JSON formats that
 * read and write a CLISecrets tree. Those formats are mostly macro-derived, so JSON keys equal the
 * field names and Option fields may be missing or null. LaserSecrets is the exception: its four
 * sub-configs are read from, and written into, one flat object. Several companions offer an empty
 * or no-argument constructor that fills every required field with blanks or fixed numbers.
 */
package com.calsatix.gestalt.cli

import play.api.libs.json._

case class DBSecrets(username: String, password: String, host: String, port: Int, protocol: String)

case class SecuritySecrets(protocol: String, host: String, port: Int, key: String, secret: String, realm: Option[String] = None) {
  /**
   * Returns a copy with realm set to Some(realm); the receiver keeps its old realm.
   */
  def withRealm(realm: String) = this.copy(realm = Some(realm))
}

case object SecuritySecrets {
  /**
   * Builds a placeholder with empty strings, port 0 and no realm.
   */
  def apply(): SecuritySecrets = SecuritySecrets("", "", 0, "", "", None)
}

/**
 * Every field is optional and defaults to None, so an empty JSON object reads as an instance with
 * nothing set; auth keeps its JSON unparsed.
 */
case class CaaSSecrets(url: Option[String] = None,
                        username: Option[String] = None,
                        password: Option[String] = None,
                        auth: Option[JsValue] = None,
                        kubeconfig: Option[String] = None,
                        appGroupPrefix: Option[String] = None,
                        acceptAnyCert: Option[Boolean] = None,
                        marathonFrameworkName: Option[String] = None,
                        dcosClusterName: Option[String] = None,
                        dcosSecretSupport: Option[Boolean] = None,
                        dcosSecretStore: Option[String] = None,
                        dcosSecretUrl: Option[String] = None,
                        networks: Option[String] = None,
                        loadBalancerGroups: Option[Seq[String]] = None)

case class LoggingSecrets(esConfig: LoggingSecrets.ESConfig,
                          dcosConfig: Option[LoggingSecrets.DCOSConfig],
                          serviceConfig: LoggingSecrets.ServiceConfig)

case object LoggingSecrets {
  /**
   * Blank placeholder: cold days 14, hot days 7, port 9300, snapshot repo "s3_repository", no
   * DC/OS config and an image-less service config.
   */
  def empty: LoggingSecrets = LoggingSecrets(
    esConfig = ESConfig("", "", 14, 7, "", 9300, "s3_repository"),
    dcosConfig = None,
    serviceConfig = ServiceConfig("", None, None)
  )
  case class ESConfig(esClusterName: String,
                      esComputeType: String,
                      esColdDays: Int,
                      esHotDays: Int,
                      esServiceHost: String,
                      esServicePort: Int,
                      esSnapshotRepo: String)
  case class DCOSConfig(dcosAuth: Option[String],
                        dcosSvcAccountCreds: Option[String],
                        dcosHost: String,
                        dcosProtocol: String,
                        dcosPort: Int)

  case class ServiceConfig(image: String,
                           network: Option[String] = None,
                           healthCheckProtocol: Option[String] = None,
                           vhost: Option[String] = None,
                           vhostProto: Option[String] = None)
}

/**
 * Groups the four sub-configs with the executor list; see laserFormat for how these map to JSON.
 */
case class LaserSecrets(serviceConfig: LaserSecrets.ServiceConfig,
                        caasConfig: LaserSecrets.CaaSConfig,
                        queueConfig: LaserSecrets.QueueConfig,
                        schedulerConfig: LaserSecrets.SchedulerConfig,
                        executors: Seq[ExecutorSecrets])

case object LaserSecrets {
  /**
   * Composed from each sub-config's own empty plus no executors.
   */
  def empty = LaserSecrets(ServiceConfig.empty, CaaSConfig.empty, QueueConfig.empty, SchedulerConfig.empty, Seq.empty)

  /**
   * The Some("HTTP") default only applies when constructed in Scala; the plain Json.format below
   * reads a missing healthCheckProtocol key as None.
   */
  case class CaaSConfig(computeUsername: String,
                        computePassword: String,
                        computeUrl: String,
                        network: Option[String] = None,
                        healthCheckProtocol: Option[String] = Some("HTTP"))

  case object CaaSConfig {
    /**
     * Passes only network, so healthCheckProtocol keeps its Some("HTTP") default.
     */
    def empty = CaaSConfig("", "", "", None)
  }

  case class ServiceConfig(dbName: String,
                           laserImage: String,
                           laserCpu: Double,
                           laserMem: Int,
                           laserVHost: Option[String],
                           laserEthernetPort: Option[String],
                           servicePortOverride: Option[Int] = None,
                           serviceHostOverride: Option[String] = None)

  case object ServiceConfig {
    /**
     * Defaults to 1.0 CPU and 1536 memory with no vhost, port or overrides.
     */
    def empty = ServiceConfig("", "", 1.0, 1536, None, None)
  }

  case class SchedulerConfig(globalMinCoolExecutors: Option[Int] = None,
                             globalScaleDownTimeSecs: Option[Int] = None,
                             laserMaxCoolConnectionTime: Option[Int] = None,
                             laserExecutorHeartbeatTimeout: Option[Int] = None,
                             laserExecutorHeartbeatPeriod: Option[Int] = None,
                             laserAdvertiseHostname: Option[String] = None,
                             laserExecutorPort: Option[Int] = None,
                             esHost: Option[String] = None,
                             esPort: Option[Int] = None,
                             esProtocol: Option[String] = None)

  case object SchedulerConfig {
    /**
     * Every scheduler setting left as None.
     */
    def empty = SchedulerConfig()
  }

  case class QueueConfig(monitorExchange: String,
                         monitorTopic: String,
                         responseExchange: String,
                         responseTopic: String,
                         listenExchange: String,
                         listenRoute: String)

  case object QueueConfig {
    def empty = QueueConfig("", "", "", "", "", "")
  }

  /**
   * Not implicit, so laserFormat names them directly; they are the only formats for these
   * sub-configs in this file.
   */
  val caasConfigFmt = Json.format[CaaSConfig]
  val serviceConfigFmt = Json.format[ServiceConfig]
  val schedulerConfigFmt = Json.format[SchedulerConfig]
  val queueConfigFmt = Json.format[QueueConfig]

}

/**
 * One entry of the laser "executors" array, with all five fields required.
 */
case class ExecutorSecrets(image: String, name: String, cmd: String, runtime: String, metaType: String)

case class RabbitSecrets(host: String, port: Int)

case class PolicySecrets(image: String,
                         rabbitExchange: String,
                         rabbitRoute: String,
                         laserUser: String,
                         laserPassword: String,
                         network: Option[String] = None,
                         healthCheckProtocol: Option[String] = Some("HTTP"))

case class KongSecrets(image: String,
                       dbName: String,
                       gatewayVHost: Option[String],
                       serviceVHost: Option[String],
                       externalProtocol: Option[String],
                       network: Option[String] = None,
                       servicePort: Option[Int],
                       healthCheckProtocol: Option[String] = Some("HTTP"))

case class GatewaySecrets(image: String,
                          dbName: String,
                          gatewayVHost: Option[String],
                          network: Option[String] = None,
                          healthCheckProtocol: Option[String] = Some("HTTP"),
                          serviceHostOverride: Option[String] = None,
                          servicePortOverride: Option[Int] = None)

/**
 * caas may be absent; every other section except caasId must be present for a read to succeed.
 */
case class CLISecrets(caasId: Option[String],
                       database: DBSecrets, security: SecuritySecrets, caas: Option[CaaSSecrets],
                       laser: LaserSecrets,
                       policy: PolicySecrets, kong: KongSecrets, rabbit: RabbitSecrets, gateway: GatewaySecrets)

/**
 * Each nested format is declared before the format that uses it, since object vals initialize top
 * to bottom and a later one would still be unset when captured.
 */
object CLISecrets {
  import play.api.libs.functional.syntax._

  implicit val dbSecretsFormat: OFormat[DBSecrets] = Json.format[DBSecrets]
  implicit val securityFormat : OFormat[SecuritySecrets] = Json.format[SecuritySecrets]
  implicit val caasFormat     : OFormat[CaaSSecrets]     = Json.format[CaaSSecrets]
  implicit val execFormat     : OFormat[ExecutorSecrets] = Json.format[ExecutorSecrets]
  // the laser sub-configs share one flat JSON object; only the executors sit under their own key
  implicit val laserFormat    : OFormat[LaserSecrets]    = (
    JsPath.format(LaserSecrets.serviceConfigFmt) and
    JsPath.format(LaserSecrets.caasConfigFmt) and
    JsPath.format(LaserSecrets.queueConfigFmt) and
    JsPath.format(LaserSecrets.schedulerConfigFmt) and
    (JsPath \ "executors").format[Seq[ExecutorSecrets]]
  )(LaserSecrets.apply, unlift(LaserSecrets.unapply))
  implicit val policyFormat   : OFormat[PolicySecrets]   = Json.format[PolicySecrets]
  implicit val kongFormat     : OFormat[KongSecrets]     = Json.format[KongSecrets]
  implicit val rabbitFormat   : OFormat[RabbitSecrets]   = Json.format[RabbitSecrets]
  implicit val gatewayFormat  : OFormat[GatewaySecrets]  = Json.format[GatewaySecrets]
  /**
   * Top-level keys are caasId, database, security, caas, laser, policy, kong, rabbit and gateway;
   * caasId and caas may be missing or null and then read as None.
   */
  implicit val cliSecretsFormat: OFormat[CLISecrets]     = Json.format[CLISecrets]

}
