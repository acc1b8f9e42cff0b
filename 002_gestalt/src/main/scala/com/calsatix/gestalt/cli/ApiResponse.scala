/*
 * Holds an HTTP status code with optional JSON output and error text.
 */
package com.calsatix.gestalt.cli

import play.api.libs.json._

case class ApiResponse(status: Int, output: Option[JsValue], error: Option[String] = None)
