/*
 * Declares the HTTP client contract the SDK codes against: five verb methods that each take a
 * target URI, a header map and an integer timeout, and asynchronously yield a Play WS response on
 * a caller-supplied ExecutionContext. A close method releases the client. Only post, put and patch
 * carry a body, given as an optional payload of any type. TestClient fills the contract and
 * supplies defaults for headers and timeout.
 */
package com.calsatix.gestalt.meta.api.sdk

import play.api.libs.ws._
import scala.concurrent.{ExecutionContext,Future}

trait WebClient {
  def get(uri: String, hdrs: Map[String,String], timeout: Int)(implicit ec: ExecutionContext): Future[WSResponse]
  def post[A](uri: String, payload: Option[A], hdrs: Map[String,String], timeout: Int)(implicit ec: ExecutionContext): Future[WSResponse]
  def put[A](uri: String, payload: Option[A], hdrs: Map[String,String], timeout: Int)(implicit ec: ExecutionContext): Future[WSResponse]
  def patch[A](uri: String, payload: Option[A], hdrs: Map[String,String], timeout: Int)(implicit ec: ExecutionContext): Future[WSResponse]
  def delete(uri: String, hdrs: Map[String,String], timeout: Int)(implicit ec: ExecutionContext): Future[WSResponse]
  def close(): Unit
}

object TestClient extends WebClient {
  
  /**
   * Default timeout for every TestClient method; the defaults exist only on the object, so calls
   * typed as WebClient must pass headers and timeout explicitly.
   */
  private val DEFAULT_TIMEOUT = 10000
  
  def get(uri: String, hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = ???
  def post[JsObject](uri: String, payload: Option[JsObject], hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = ???
  def put[JsValue](uri: String, payload: Option[JsValue], hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = ???
  def patch[JsValue](uri: String, payload: Option[JsValue], hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = ???
  def delete(uri: String, hdrs: Map[String,String] = Map.empty, timeout: Int = DEFAULT_TIMEOUT)(implicit ec: ExecutionContext): Future[WSResponse] = ???
  def close(): Unit = ???
}
