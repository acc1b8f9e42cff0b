/*
 * Reads, inserts and deletes rows of the service_task table through scalikejdbc and returns each
 * result wrapped in Try, so database and mapping errors come back as Failure instead of being
 * thrown. Every read goes through mapInstance, which turns one result row into a GestaltTask. The
 * lookups filter by org, id, service or owner, and create writes every field of a task in one
 * insert.
 */
package com.calsatix.gestalt.data

import com.calsatix.gestalt.data.models.GestaltTask
import com.calsatix.gestalt.meta.api.sdk.ResourceOwnerLink.asHstoreOpt
import java.util.UUID
import org.joda.time.DateTime
import scala.util.Try

import scalikejdbc._

object TaskFactory {
  
  /**
   * Only the reads and deletes use this; create names service_task literally, so a change to the
   * table name must be made in both places.
   */
  private val entityTable = Repository.table("service_task")
  
  
  def findAll(org: UUID): Try[List[GestaltTask]] = Try {
    mapInstance {
      sql"SELECT * FROM $entityTable WHERE org_id = $org"
    }.list().apply
  }
  
  /**
   * single() yields None when no row matches, and the Try turns more than one match into a
   * Failure.
   */
  def findById(id: UUID): Try[Option[GestaltTask]] = Try {
    mapInstance {
      sql"SELECT * FROM $entityTable WHERE id = $id::UUID"
    }.single().apply   
  }  
  
  def findAllByService(service: UUID): Try[List[GestaltTask]] = Try {
    mapInstance {
      sql"SELECT * FROM $entityTable WHERE service_id = $service"
    }.list().apply
  }
  
  def findAllByOwner(owner: UUID): Try[List[GestaltTask]] = Try {
    mapInstance {
      sql"SELECT * FROM $entityTable WHERE owner_id = $owner"
    }.list().apply
  }
  
  def findAllByDeployment(deployment: UUID) = Try {
    ???
  }
  
  def delete(id: UUID) = Try {
    sql"DELETE FROM $entityTable WHERE id = $id".update().apply
  }
  
  def deleteAllIn(ids: Seq[UUID]) = Try {
    sql"""DELETE FROM $entityTable WHERE id IN($ids);""".update().apply
  }
    
  /**
   * The returned task is rebuilt from the argument rather than read back, so it only echoes what
   * was passed in.
   */
  def create(r: GestaltTask): Try[GestaltTask] = Try {    
    
    sql"""
    INSERT INTO service_task (
      id, org_id, owner_id, name, description,
      created, service_id, status_id, detail, properties) 
    VALUES(
      ${r.id}::UUID,
      ${r.orgId}::UUID,
      ${r.ownerId}::UUID,
      ${r.name},
      ${r.description},
      ${r.created},
      ${r.serviceId}::UUID,
      ${r.statusId}::UUID,
      ${r.detail}::TEXT,
      ${asJavaMap(r.properties)}::HSTORE)
    """.update().apply()
      
    GestaltTask(
      r.id, r.orgId, r.ownerId, 
      r.name, r.description, r.created, 
      r.serviceId, r.statusId, r.detail, 
      r.properties)
  }
  
  private[data] def mapInstance(sql: SQL[GestaltTask, NoExtractor]) = {
    // UUID columns come back as untyped values and are cast, so a row whose column isn't a UUID
    // fails the whole query's Try; created is converted through epoch milliseconds into a
    // DateTime.
    sql.map { rs => GestaltTask(
      id = rs.any("id").asInstanceOf[UUID],
      orgId = rs.any("org_id").asInstanceOf[UUID],
      ownerId = rs.any("owner_id").asInstanceOf[UUID],
      name = rs.string("name"),
      description = rs.stringOpt("description"),
      created = new DateTime(rs.timestamp("created").getTime),
      serviceId = rs.any("service_id").asInstanceOf[UUID],
      statusId = rs.any("status_id").asInstanceOf[UUID],
      detail = rs.string("detail"),
      properties = asHstoreOpt(rs.anyOpt("properties")))
    }
  }  
  
}
