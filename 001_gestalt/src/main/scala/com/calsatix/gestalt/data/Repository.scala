/*
 * Turns a table name into SQL syntax, spliced in verbatim rather than bound.
 */
package com.calsatix.gestalt.data

import scalikejdbc._

object Repository {
  def table(name: String): SQLSyntax = SQLSyntax.createUnsafely(name)
}
