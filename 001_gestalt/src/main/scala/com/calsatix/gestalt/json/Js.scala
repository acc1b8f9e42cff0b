/*
 * Formats Play JSON validation errors as text, one line per path, that path's messages joined by
 * commas.
 */
package com.calsatix.gestalt.json

import play.api.data.validation.ValidationError
import play.api.libs.json._

object Js {

  /**
   * One "path: message" line for each validation error.
   */
  def errorString(err: JsError): String = errorString(err.errors)

  def errorString(errs: Seq[(JsPath, Seq[ValidationError])]): String = {
    // For example, path /name with messages m1 and m2 gives "/name: m1, m2".
    errs map { case (path, es) =>
      "%s: %s".format(path.toString, es.map(_.message).mkString(", "))
    } mkString "\n"
  }
}
