package com.calsatix.gestalt.meta.api.sdk

import play.api.libs.ws.WSRequest

/**
 * Credentials that JsonClient adds to every request it sends.
 */
trait APICredential {
  def addHeader(request: WSRequest): WSRequest
}

/**
 * A bearer token, as the security server issues it at login.
 */
case class BearerCredential(token: String) extends APICredential {
  def addHeader(request: WSRequest): WSRequest = request.withHeaders("Authorization" -> s"Bearer ${token}")
}
