/*
 * Builds a GestaltTypeProperty from a property definition that names its datatype, requirement and
 * visibility, looking up each name's id, marking the property Active and attaching it to a type,
 * org and owner. The companion's fromResource reverses the mapping, so a stored property can be
 * rebuilt as a TypeProperty.
 */
package com.calsatix.gestalt.data.bootstrap

import java.util.UUID

import com.calsatix.gestalt.data.models.GestaltTypeProperty
import com.calsatix.gestalt.data.{DataType, RequirementType, ResourceState, VisibilityType}
import com.calsatix.gestalt.meta.api.sdk.{ResourceOwnerLink, ResourceStates}


case class TypeProperty(name: String, datatype: String, require: String = "required",
                        refersTo: Option[UUID] = None, system: Boolean = false, visibility: String = "plain") {
  
  /**
   * Passes this instance's own fields to newPropertyDef, with typeId becoming appliesTo.
   */
  def toGestalt(org: UUID, owner: ResourceOwnerLink, typeId: UUID) = {
    newPropertyDef(typeId)(
        org, owner, name, datatype, require, refersTo, system, visibility)
  }
  
  /**
   * These parameters shadow the class fields, so the body uses the arguments; its defaults match
   * the constructor's.
   */
  def newPropertyDef(appliesTo: UUID)(
      org: UUID, 
      owner: ResourceOwnerLink, 
      name: String, 
      datatype: String, 
      require: String = "required",
      refersTo: Option[UUID] = None, 
      system: Boolean = false, 
      visibility: String = "plain") = {
    
    // Each property is created Active; no argument sets its state.
    val state = ResourceState.id(ResourceStates.Active) 
    val requirement = RequirementType.id(require)
    val visability  = VisibilityType.id(visibility)
    val _datatype    = DataType.id(datatype)
    
    GestaltTypeProperty(
        appliesTo = appliesTo, 
        state = state,
        orgId = org, 
        owner = owner,
        datatype = _datatype, 
        name = name,
        refersTo = refersTo,
        isSystem = system, 
        requirementType = requirement, 
        visibilityType = visability)
  }  
}
object TypeProperty {
  /**
   * Datatype, requirement and visibility ids are turned back into names, the form newPropertyDef
   * expects.
   */
  def fromResource(p: GestaltTypeProperty) = {
    val datatype    = DataType.name(p.datatype)
    val requirement = RequirementType.name(p.requirementType)
    val visibility  = VisibilityType.name(p.visibilityType)
    // State, org and owner are not carried back.
    TypeProperty(
      name = p.name, 
      datatype = datatype, 
      require = requirement, 
      refersTo = p.refersTo, 
      system = p.isSystem, 
      visibility = visibility)
  }
}
