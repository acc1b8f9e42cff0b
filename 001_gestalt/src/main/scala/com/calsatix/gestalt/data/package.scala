package com.calsatix.gestalt

import scala.collection.JavaConverters._
import scalikejdbc._

package object data {

  type Hstore = Map[String,String]

  /**
   * The session the data code runs in: the connection pool the caller set up, one auto-commit
   * statement at a time.
   */
  implicit val session: DBSession = AutoSession

  /**
   * A map for an HSTORE parameter; None becomes SQL NULL.
   */
  def asJavaMap(m: Option[Hstore]): java.util.Map[String,String] = m.map(_.asJava).orNull
}
