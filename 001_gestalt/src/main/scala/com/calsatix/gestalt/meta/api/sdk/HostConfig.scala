package com.calsatix.gestalt.meta.api.sdk

/**
 * Describes how to connect to a server.
 * 
 * @param protocol protocol for contacting the host (http, https)
 * @param host fully-qualified domain name of hostname or IPv4 address
 * @param port optional value for explicitly setting the connection port. If no 'port'
 * is given the default port is used for the given protocol
 * @param timeout optional timeout value. Default is `10` (seconds)
 * @param creds optional credentials. If defined will be used to set the HTTP Authorization
 * header for all outgoing requests.
 */
case class HostConfig(protocol: String, host: String, 
    port: Option[Int], timeout: Int = 10, creds: Option[APICredential] = None) {
  
  private val proto = {
    val p = protocol.toLowerCase.trim
    // byProtocol validates the trimmed, lower-cased protocol, returning it unchanged for http or
    // https and throwing IllegalArgumentException for anything else.
    HostConfig.byProtocol(p, List(p, p))
  }
  
  /**
   * With no explicit port, the default follows the normalized protocol, so " HTTPS " yields 443.
   */
  private val pt = if (port.isDefined) port.get else HostConfig.defaultPort(proto)
  
  val url = new java.net.URL(proto, host, pt, "")
  
  def getPort() = pt
}

object HostConfig {
  
  def make(url: java.net.URL, timeout: Int = 10, creds: Option[APICredential] = None) = {
    
    val proto = url.getProtocol
    val port  = if (url.getPort == -1) Option(defaultPort(proto)) else Option(url.getPort)
    
    new HostConfig(proto, url.getHost, port, timeout, creds)
  }

  private[sdk] val DEFAULT_HTTP_PORT = 80
  private[sdk] val DEFAULT_HTTPS_PORT = 443
  
  /**
   * Values are picked by position: index 0 for http, index 1 for https.
   */
  private[sdk] def byProtocol[A](protocol: String, values: List[A]): A = {
    protocol.toLowerCase.trim match {
      case "http"  => values(0)
      case "https" => values(1)
      case e => throw new IllegalArgumentException(s"Protocol must be one of : http, https. found: $protocol")
    }
  }
  
  private[sdk] def defaultPort(protocol: String): Int = {
    byProtocol(protocol, List(DEFAULT_HTTP_PORT, DEFAULT_HTTPS_PORT))
  }
  
}
