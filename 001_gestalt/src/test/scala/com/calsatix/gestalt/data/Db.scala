package com.calsatix.gestalt.data

import java.util.UUID

import com.calsatix.gestalt.meta.api.sdk.{References, ResourceIds, ResourceOwnerLink}
import scalikejdbc._

import scala.io.Source

/**
 * The test database, as the README's caller sets it up: a connection pool from the pg.* settings
 * (loopback defaults in pom.xml), the tables dropped, then the shipped schema loaded.
 */
object Db {
  val org = UUID.randomUUID
  val owner = ResourceOwnerLink(ResourceIds.Org, org.toString)

  lazy val ready: Unit = {
    Class.forName("org.postgresql.Driver")
    ConnectionPool.singleton(sys.props("pg.url"), sys.props("pg.user"), sys.props("pg.password"))
    val tables = "service_task" +: Seq(References.DataType, References.RequirementType, References.VisibilityType,
      References.ResourceState, References.NodeType, References.EnvironmentType, References.TaskStatusType, References.ResourceType)
    tables foreach { t => DataUtil.dropTableIfExists("public", t).get }
    val schema = Source.fromInputStream(getClass.getResourceAsStream("/gestalt-schema.sql"), "UTF-8").mkString
    DataUtil.createTable(SQL(schema)).get
  }
}
