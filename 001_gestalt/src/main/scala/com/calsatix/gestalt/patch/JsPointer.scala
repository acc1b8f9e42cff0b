package com.calsatix.gestalt.patch

import scala.util.Try
import play.api.libs.json._

object JsPointer {
  
  /**
   * Get a value from a JsObject at the location of the given path.
   * @param json JsObject to parse for the given path.
   * @param path JSON Pointer path in string form.
   */
  def value(json: JsObject, path: String): Option[JsValue] = {
    value(json, JsPointer.toJsPath(path))
  }
  
  /**
   * Get a value from a JsObject at the location of the given path.
   * @param json JsObject to parse for the given path.
   * @param path JsPath referencing a location in the JsObject.
   */
  def value(json: JsObject, path: JsPath): Option[JsValue] = {
    val target = path(json)
    // Only the first match is returned; no match gives None.
    if (target.isDefinedAt(0)) Option(target(0)) else None
  }

  /**
   * Convert a JSON Pointer string to a JsPath. Cannot be used to construct
   * JsArrayPaths, as they require operation specific selectors.
   * @param path JSON Pointer path in string form.
   */
  def toJsPath(path: String): JsPath = {
    toJsPath(parse(path))
  }

  /**
   * Convert path components to a JsPath. A numeric last component becomes an array index.
   */
  def toJsPath(cs: List[String]): JsPath = {
    val ns = cs map { KeyPathNode(_) }
    // A numeric last component becomes an array index, e.g. ["a","0"] gives (__ \ "a")(0). Only
    // the last component is checked, so "/0/b" keeps "0" as a key. parse never returns an empty
    // list, so last is always defined.
    Try(cs.last.toInt).toOption.fold(JsPath(ns)) {
      i => JsPath(ns.dropRight(1)).apply(i)
    }
  }

  /**
   * Convert a JSON Pointer path string to a JsPointer
   * @param path JSON Pointer path in string form.
   */
  def newPointer(path: String): JsPointer = {
    parse(path).last match {
      case s if isValueSelector(s) => JsArrayPointer(path, ValueSelector(parseSelector(s).get))
      case s if asInt(s).isDefined => JsArrayPointer(path, Indexed(asInt(s).get))
      case s if s == Tokens.Append => JsArrayPointer(path, Appender(s))
      case _ => JsValuePointer(path)
    }
  }

  /**
   * Parse a JSON Pointer string into path components.
   * @param path JSON Pointer path in string form.
   */
  private[patch] def parse(path: String): List[String] = {
    // Leading and trailing slashes are dropped and each component trimmed, so "/a/b/" gives
    // ["a","b"]; an empty path gives [""].
    path.trim.stripPrefix(Tokens.Slash).stripSuffix(Tokens.Slash).split(Tokens.Slash).toList map { _.trim }
  }

  private[patch] def parseSelector(path: String): Try[JsValue] = {
    Try {
      if (!isValueSelector(path)) {
        throw new IllegalArgumentException("Path is not a value selector.")
      } else {
        val test = toComponents(path).last.stripPrefix(Tokens.ByValue)
        // The test value must be wrapped in single quotes; the quotes are stripped and the rest
        // parsed as JSON, e.g. "?value='3'" gives JsNumber(3) and "?value='\"x\"'" gives
        // JsString("x").
        if (quoted(test)) Json.parse(trim(test, Tokens.SingleQuote))
        else throw new IllegalArgumentException(s"Cannot read test value. found: $path")
      }
    }
  }

  private[patch] def asInt(s: String): Option[Int] = Try(s.toInt).toOption
  private[patch] def isValueSelector(path: String): Boolean = parse(path.trim).last.startsWith(Tokens.ByValue)

  /**
    * Removes leading and trailing occurrences of char from the trimmed string.
    * @param s string to be trimmed
    */
  private[patch] def trim(s: String, char: String): String = s.trim.stripPrefix(char).stripSuffix(char)

  private[patch] def quoted(s: String) = {
    s.startsWith(Tokens.SingleQuote) && s.endsWith(Tokens.SingleQuote)
  }

  def toComponents(path: String): List[String] = parse(path)
}

private object Tokens {
  val Append      = "-"
  val Slash       = "/"
  val BackSlash   = "\\\\"
  val ByValue     = "?value="
  val SingleQuote = "'"
}

/**
 * This class represents a JSON Pointer.
 * Some utility methods are included to convert between String <-> JsArray/JsPath types and
 * to retrieve the value at the path represented by the pointer from a Json document.
 */
abstract class JsPointer(val path: String) {
  def toJsPath(): JsPath = JsPointer.toJsPath(path)
  def isArrayPointer(): Boolean = false
  def value(json: JsObject): Option[JsValue] = JsPointer.value(json, JsPointer.toJsPath(path))
}

case class JsArrayPointer[T](override val path: String, index: ArraySelector[T]) extends JsPointer(path) {
  private lazy val components = JsPointer.parse(path)
  override def isArrayPointer() = true
  /**
   * Drops the selector component so the path addresses the array itself, e.g. "/items/-" becomes
   * __ \ "items".
   */
  override def toJsPath(): JsPath = JsPointer.toJsPath(components.dropRight(1))
}
