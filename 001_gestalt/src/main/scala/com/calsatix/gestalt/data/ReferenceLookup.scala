/*
 * Resolves names to UUIDs and back for several fixed reference tables, each singleton below
 * binding one table and one label used in error text. Every call to data runs a fresh query and
 * builds a name-to-id map, so each lookup reads the database again. Unknown names or ids raise
 * BadRequestException with the label in the message.
 */
package com.calsatix.gestalt.data

import com.calsatix.gestalt.meta.api.errors.BadRequestException
import com.calsatix.gestalt.meta.api.sdk.{ResourceIds,ResourceLabel}
import scalikejdbc._
import java.util.UUID
import com.calsatix.gestalt.meta.api.sdk.References

sealed abstract class ReferenceLookup(referenceType: String, classLabel: String) {
  
  /**
   * The table name comes from referenceType and is placed into the SQL as raw text, not as a bound
   * parameter.
   */
  val table = SQLSyntax.createUnsafely(referenceType)
  
  /**
   * Builds a map from name to id string; if two rows share a name, the later row wins.
   */
  def data = {
    Map({
      sql"SELECT id, name FROM $table".map(rs => {
        (rs.string("name"), rs.any("id").toString)
      }).list.apply()
    }: _*)    
  }
  
  /**
   * Surrounding spaces are trimmed first, so " foo " finds "foo". A stored id that is not a UUID
   * fails in UUID.fromString.
   */
  def id(name: String): UUID = {
    UUID.fromString(data.getOrElse(name.trim, { 
      throw new BadRequestException(
        s"${classLabel} with name '${name}' not found.") }))
  }
  
  /**
   * Does a linear scan comparing the id's string form with each stored value.
   */
  def name(id: UUID): String = {
    data.find(_._2 == id.toString).getOrElse {
      throw new BadRequestException(
        s"${classLabel} with ID '${id.toString}' not found.")}._1
  }
  
  def exists(id: UUID): Boolean = data.find(_._2 == id.toString).isDefined
  def exists(name: String): Boolean = data.contains(name.trim)
}
object ReferenceLookup
object DataType extends ReferenceLookup(
    referenceType = References.DataType,
    classLabel = ResourceLabel(ResourceIds.DataType)) {
  
  private val REFERENCE_PREFIX = "resource::uuid"
  
  /**
   * Runs the query twice, once in exists and once in name, and returns true only for names that
   * begin with the prefix.
   */
  def canBeReference(typeId: UUID) = {
    exists(typeId) && name(typeId).startsWith(REFERENCE_PREFIX)
  }  
}

object RequirementType extends ReferenceLookup(
    referenceType = References.RequirementType,
    classLabel = ResourceLabel(ResourceIds.RequirementType))
object VisibilityType extends ReferenceLookup(
    referenceType = References.VisibilityType, 
    classLabel = ResourceLabel(ResourceIds.VisibilityType))
object ResourceState extends ReferenceLookup(
    referenceType = References.ResourceState,
    classLabel = ResourceLabel(ResourceIds.ResourceState))
object NodeType extends ReferenceLookup(
    referenceType = References.NodeType,
    classLabel = ResourceLabel(ResourceIds.NodeType))
object EnvironmentType extends ReferenceLookup(
    referenceType = References.EnvironmentType,
    classLabel = ResourceLabel(ResourceIds.EnvironmentType))
object TaskStatusType extends ReferenceLookup(
    referenceType = References.TaskStatusType,
    classLabel = ResourceLabel(ResourceIds.TaskStatusType))
object ResourceType extends ReferenceLookup(
    referenceType = References.ResourceType,
    classLabel = ResourceLabel(ResourceIds.ResourceType))
