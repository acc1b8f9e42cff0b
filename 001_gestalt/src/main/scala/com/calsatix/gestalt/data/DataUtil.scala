/*
 * Runs schema checks, drops and DDL through scalikejdbc, all on one shared implicit session;
 * existence checks return Boolean while drops and creates wrap failures in Try.
 */
package com.calsatix.gestalt.data

import java.util.UUID

import scala.util.Try
import scalikejdbc._

object DataUtil {
  
  implicit val session = AutoSession
  
  def tableExists(schema: String, table: String): Boolean = {
    // If no row comes back, getOrElse yields false.
    sql"""
      SELECT EXISTS 
      (
      	SELECT 1
      	FROM information_schema.tables 
      	WHERE table_schema = ${schema}
      	AND table_name = ${table}
      );
      """.map(rs => rs.boolean(1)).single.apply().getOrElse(false)
  }

  def rowExistsUuid(schema: String, table: String, key: UUID): Boolean = {
    // The schema and table names are joined into raw SQL text, because identifiers cannot be bound
    // as parameters.
    val tableName = SQLSyntax.createUnsafely(s"${schema}.${table}")
    sql"""
      SELECT EXISTS(
      	SELECT 1
      	FROM ${tableName}
      	WHERE id = ${key}
      );
    """.map(rs => rs.boolean(1)).single().apply().getOrElse(false)
  }

  def dropTable(schema: String, table: String): Try[Unit] = Try {
    val tableName = SQLSyntax.createUnsafely(s"${schema}.${table}")
    sql"DROP TABLE ${tableName}".execute.apply()
  }
  
  def dropTableIfExists(schema: String, table: String): Try[Unit] = Try {
    // Checking first makes a missing table a Success; .get rethrows a drop failure into this Try.
    if ( tableExists(schema, table) )
      dropTable(schema, table).get
  }

  def createTable(ddl: SQL[Nothing,NoExtractor]): Try[Unit] = Try {
    ddl.execute.apply()  
  }
  
}
