/*
 * Models ways to select a JSON array element, by integer index, by string token, or by matching
 * JSON value, under one sealed base.
 */
package com.calsatix.gestalt.patch

import play.api.libs.json._

sealed abstract class ArraySelector[+T](val value: T)

case class Indexed(override val value: Int) extends ArraySelector[Int](value)

case class Appender(override val value: String) extends ArraySelector[String](value)

case class JsValuePointer(override val path: String) extends JsPointer(path)

case class ValueSelector(override val value: JsValue) extends ArraySelector[JsValue](value)
