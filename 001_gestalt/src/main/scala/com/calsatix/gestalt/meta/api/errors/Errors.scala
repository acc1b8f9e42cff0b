/*
 * Converts between plain API error values and typed exceptions keyed by HTTP-style status codes.
 * ApiError holds a code, message and optional JSON payload, and throwable() picks the matching
 * ApiException subclass. Any ApiException turns back into an ApiError with asError, and into JSON
 * with asJson through the implicit Writes in the ApiError companion.
 */
package com.calsatix.gestalt.meta.api.errors

import play.api.libs.json._

case class ApiError(code: Int, message: String, payload: Option[JsValue] = None) {
  def throwable(): Throwable = {
    // For example, ApiError(404, "x").throwable() gives ResourceNotFoundException("x", None),
    // while ApiError(418, "x") falls through to GenericApiException(418, "x", None).
    code match {
      // Code 400 always yields BadRequestException, so an UnrecognizedResourceException turned
      // into an ApiError and back returns as a BadRequestException.
      case 400 => BadRequestException(message, payload)
      case 401 => UnauthorizedException(message, payload)  
      case 403 => ForbiddenException(message, payload)
      case 404 => ResourceNotFoundException(message, payload)
      case 406 => NotAcceptableException(message, payload)
      case 409 => ConflictException(message, payload)
      case 415 => UnsupportedMediaTypeException(message, payload)
      case 422 => UnprocessableEntityException(message, payload)
      case 500 => InternalErrorException(message, payload)
      case _   => GenericApiException(code, message, payload)
    }
  }
}

/**
 * Being sealed, every subclass is declared in this file; passing message to RuntimeException makes
 * getMessage return the same text.
 */
sealed abstract class ApiException(val code: Int, val message: String, val payload: Option[JsValue] = None)
    extends RuntimeException(message) {

  /**
   * Relies on the Writes in the ApiError companion; the macro-derived writer leaves out payload
   * when it is None.
   */
  def asJson(): JsValue = Json.toJson(this.asError)
  def asError() = ApiError(code, message, payload)

  override def toString() = {
    // Without a payload this prints e.g. "ForbiddenException(403, denied)"; with one, the JSON
    // appears between lines of dashes.
    if (payload.isEmpty) "%s(%d, %s)".format(this.getClass.getSimpleName, code, message)
    else "%s(%d, %s), JSON:\n---%s\n---".format(this.getClass.getSimpleName, code, message, payload.get)
  }
}

case class ForbiddenException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(403, message, payload)
case class UnauthorizedException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(401, message, payload)
case class UnrecognizedResourceException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(400, message, payload)
case class ResourceNotFoundException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(404, message, payload)
case class BadRequestException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(400, message, payload)
case class ConflictException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(409, message, payload)
case class InternalErrorException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(500, message, payload)
case class NotAcceptableException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(406, message, payload)
case class UnsupportedMediaTypeException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(415, message, payload)
case class UnprocessableEntityException(override val message: String, override val payload: Option[JsValue] = None) extends ApiException(422, message, payload)
/**
 * Only subclass that takes its code as a parameter; throwable() uses it for any code not matched
 * explicitly.
 */
case class GenericApiException(override val code: Int, override val message: String, override val payload: Option[JsValue] = None) extends ApiException(code, message, payload)

object ApiError {
  implicit val apiErrorWrites: Writes[ApiError] = Json.writes[ApiError]
}
