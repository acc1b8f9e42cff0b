package com.calsatix.gestalt.meta.api.sdk

import akka.actor.ActorSystem
import akka.stream.{ActorMaterializer, ActorMaterializerSettings, Materializer}
import play.api.libs.json._
import play.api.libs.ws._
import play.api.libs.ws.ahc.{AhcConfigBuilder, AhcWSClient}
import scala.concurrent.duration._
import scala.concurrent.{Future,ExecutionContext}
import org.slf4j.LoggerFactory

class JsonClient(val config: HostConfig, val wsClient: Option[WSClient] = None)
      (implicit actorSystem: ActorSystem, mat: Materializer) {
  
  // The HostConfig timeout is in seconds; requests take theirs in milliseconds.
  private[this] val DEFAULT_TIMEOUT = config.timeout * 1000
  private[this] val log = LoggerFactory.getLogger(this.getClass)
  private[this] val portString = if (config.port.isDefined) s":${config.port.get}" else ""
  
  /** base-URL created from the HostConfig passed to the class constructor.
   * This value is of the form: <protocol>://<host>:<port>. Note that  the ':<port>' section
   * is optional and will be left out if not set in HostConfig
   */
  val baseUrl = "%s://%s%s".format(config.url.getProtocol, config.host, portString)
  
  private[sdk] val client: WSClient = {
    // An injected WSClient is used as given; otherwise this instance builds its own.
    wsClient getOrElse new AhcWSClient(new AhcConfigBuilder().build())
  }  
  
  def get(uri: String, hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = {
    request(uri, hdrs, timeout).get
  }
  
  def post(uri: String, payload: Option[JsValue], hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)
      (implicit ec: ExecutionContext): Future[WSResponse] = {
    log.debug("JsonClient.post(...)")
    // A missing payload is sent as an empty JSON object rather than an empty body.
    val json = payload getOrElse Json.obj()
    log.debug(Json.prettyPrint(json))
    request(uri, hdrs, timeout).post(json)
  }
  
  def put(uri: String, payload: Option[JsValue], hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)
      (implicit ec: ExecutionContext): Future[WSResponse] = {
    log.debug("JsonClient.put(...)")
    val json = payload getOrElse Json.obj()
    log.debug(Json.prettyPrint(json))    
    request(uri, hdrs, timeout).put(json)
  }
  
  def patch(uri: String, payload: JsValue, hdrs: Map[String,String] = Map.empty, 
      timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = {
    request(uri, hdrs, timeout).patch(payload)
  }
  
  def delete(uri: String, hdrs: Map[String,String] = Map.empty, 
      timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = {
    request(uri, hdrs, timeout).delete    
  }
  
  def close() {
    client.close()    
  }
  
  /**
   * Create an endpoint URL string suitable for appending to the client baseURL.
   * 
   * @param resource string to append to the client baseURL
   */
  def url(resource: String) = "%s/%s".format(baseUrl, resource.stripPrefix("/"))

  /**
   * Add the given HostConfig to the JsonClient. This is a convenience method to
   * create a new JsonClient from the component parts of the original.
   * 
   * @param config HostConfig to use for the new client
   */
  def withHost(config: HostConfig) = new JsonClient(config, Option(this.client))
  
  /**
   * Add the given credentials to the JsonClient. This is a convenience method to
   * create a new JsonClient from the component parts of the original.
   * 
   * @param c the credentials to use for the new client
   */
  def withCredential(c: Option[APICredential]) = {
    // The new client shares this instance's WSClient, so the two are not independent.
    new JsonClient(this.config.copy(creds = c), Option(this.client))
  }
  
  def withClient(c: WSClient) = {
    new JsonClient(this.config, Option(c))
  }
  
  /** Create the WSRequest for all HTTP methods */
  private[sdk] def request(uri: String, hdrs: Map[String,String], timeout: Int) = {
    val endpoint = url(uri)
    // The timeout argument is applied in milliseconds; the caller's headers go on every request.
    val rq = client.url(endpoint).withHeaders(hdrs.toSeq: _*).withRequestTimeout(timeout milliseconds)
    // Folding over the Option adds the auth header once when credentials exist, and returns the
    // request untouched when they are None.
    config.creds.foldLeft(rq)((r,c) => c.addHeader(r))
  }
  
  /** Convert Option[JsValue] to Array[Byte] */
  def toByteArray(json: Option[JsValue]): Array[Byte] = {
    // None becomes an empty array, which fromByteArray rejects.
    json.fold(Array.empty[Byte]) { j => j.toString.getBytes("UTF-8")}
  }
  
  /** Convert Array[Byte] to JsValue */
  def fromByteArray(json: Array[Byte]): JsValue = {
    // Json.parse throws on bytes that are not valid JSON.
    if (json.length > 0) Json.parse(new String(json, "UTF-8"))
    else throw new IllegalArgumentException("Cannot serialize empty array to JSON.")
  }    
  
}

object JsonClient {
  
  /**
   * A single ActorSystem is created for the whole process when this object is first used, and its
   * materializer and dispatcher are exposed as implicits.
   */
  implicit val actorSystem = ActorSystem("JsonClient")
  val materializerSettings = ActorMaterializerSettings(actorSystem)
  implicit val materializer = ActorMaterializer(materializerSettings)(actorSystem)
  implicit val executionContext = actorSystem.dispatcher
  
  
  /**
   * Get a new WSClient.
   */
  def newClient() = new AhcWSClient(new AhcConfigBuilder().build())

}
