/*
 * Fixed ids and names for the meta model's kinds. ResourceIds gives each kind a UUID, and
 * References gives the table that stores each reference kind; Db drops those tables, and
 * ReferenceFactory takes such a name as its referenceType. ResourceLabel maps a kind's id back to
 * its name for messages, and ResourceStates names the lifecycle states.
 */
package com.calsatix.gestalt.meta.api.sdk

import java.util.UUID

/**
 * Type ids of the resource and reference kinds.
 */
object ResourceIds {
  /**
   * SdkRulesTest accepts Org and User as owner type ids for ResourceOwnerLink and refuses
   * DataType.
   */
  val Org             = UUID.fromString("511fada5-7260-4e7b-9374-7569b0aaf129")
  val User            = UUID.fromString("4289c67d-ec24-49c1-89a2-da6392763c3d")
  val DataType        = UUID.fromString("fbbd21a8-158a-4d11-932f-d9f1ee5e1199")
  val RequirementType = UUID.fromString("5b03747a-b727-4456-812b-40e2582540dc")
  val VisibilityType  = UUID.fromString("e611caca-ef24-46e7-ab73-948f88881253")
  val ResourceState   = UUID.fromString("c1ff824e-3068-45ca-9446-eac7fc9b8086")
  val NodeType        = UUID.fromString("52191401-3e03-4bcd-b482-570f52b1bab4")
  val EnvironmentType = UUID.fromString("8b15b657-a3e0-4ac8-b031-795df83021ec")
  val TaskStatusType  = UUID.fromString("7deac557-b6a4-4e32-9e74-566080d876d6")
  val ResourceType    = UUID.fromString("80e1ed28-405a-4586-a76c-d9c2bcfd36aa")
}

/**
 * Names of the tables that hold each kind of reference data.
 */
object References {
  /**
   * Each name reaches SQL as raw text through Repository.table, so it has to be a plain table
   * identifier.
   */
  val DataType        = "ref_datatype"
  val RequirementType = "ref_requirement_type"
  val VisibilityType  = "ref_visibility_type"
  val ResourceState   = "ref_resource_state"
  val NodeType        = "ref_node_type"
  val EnvironmentType = "ref_environment_type"
  val TaskStatusType  = "ref_task_status_type"
  val ResourceType    = "ref_resource_type"
}

/**
 * The display label of a type id; an unknown id is shown as itself.
 */
object ResourceLabel {
  /**
   * Org and User have ids but no References table, while the other eight kinds have both.
   */
  private val labels = Map(
    ResourceIds.Org             -> "Org",
    ResourceIds.User            -> "User",
    ResourceIds.DataType        -> "DataType",
    ResourceIds.RequirementType -> "RequirementType",
    ResourceIds.VisibilityType  -> "VisibilityType",
    ResourceIds.ResourceState   -> "ResourceState",
    ResourceIds.NodeType        -> "NodeType",
    ResourceIds.EnvironmentType -> "EnvironmentType",
    ResourceIds.TaskStatusType  -> "TaskStatusType",
    ResourceIds.ResourceType    -> "ResourceType")

  /**
   * An id missing from the map, such as a random UUID, comes back as its own toString.
   */
  def apply(typeId: UUID): String = labels.getOrElse(typeId, typeId.toString)
}

/**
 * Lower-case state names; DataTest finds ResourceStates.Corrupt by name in the bootstrapped state
 * table.
 */
object ResourceStates {
  val Active   = "active"
  val Deleted  = "deleted"
  val Disabled = "disabled"
  val Failed   = "failed"
  val Corrupt  = "corrupt"
}
