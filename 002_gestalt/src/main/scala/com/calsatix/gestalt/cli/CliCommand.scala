/*
 * Defines the lifecycle steps a CLI command implements, plus its properties and an optional JSON
 * result.
 */
package com.calsatix.gestalt.cli

import GestaltCLI.CliProperties
import play.api.libs.json._

trait CliCommand {
  def prepare(): Unit
  def exec(): Unit
  def validate(): Unit
  def response: Option[JsValue]
  def properties: CliProperties
}
