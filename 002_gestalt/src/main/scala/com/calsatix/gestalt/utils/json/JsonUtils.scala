/*
 * Validates a JSON value against an implicit Reads and returns the typed result, or throws a plain
 * Exception on failure.
 */
package com.calsatix.gestalt.utils.json

import play.api.libs.json.{JsError, JsSuccess, JsValue, Reads}
import scala.reflect.ClassTag

object JsonUtils {

  def parseAs[A](body: JsValue, errMessage: String)
                (implicit reads: Reads[A], classTag: ClassTag[A]): A = {
    body.validate[A] match {
      case JsSuccess(value, _) => value
      // The flattened error JSON is appended to errMessage directly, with no separator between
      // them.
      case e: JsError => throw new Exception(errMessage + play.api.libs.json.Json.toJson(JsError.toFlatJson(e)))
    }
  }
  
}
