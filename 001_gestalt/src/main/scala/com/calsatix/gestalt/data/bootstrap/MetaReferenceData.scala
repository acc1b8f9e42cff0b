/*
 * Seeds one organization's reference values: data types, visibility types, requirement types,
 * resource states and environment types. Each value comes from one
 * ReferenceFactory.createReferenceType call, which takes the category and None in the first
 * parameter list, org and owner in the second, and the value's name in the third. Nothing is read
 * back or checked between calls.
 */
package com.calsatix.gestalt.data.bootstrap

import com.calsatix.gestalt.data._
import com.calsatix.gestalt.data.session
import com.calsatix.gestalt.meta.api.sdk._

/**
 * Every reference created here gets this same org and owner, passed through unchanged.
 */
class MetaReferenceData(org: java.util.UUID, owner: ResourceOwnerLink) {

  
  /**
   * Calls run in the order written, and the result of each call except the last is discarded.
   */
  def loadReferenceData(): Int = {

    
    /* 
     * Create Data Types
     */
    
    val dataType = ReferenceFactory.createReferenceType(References.DataType, None)(org, owner) _
    
    // The trailing underscore above fixes the category, org and owner, so each line supplies only
    // a name; composite names such as resource::uuid::list are passed as plain strings.
    dataType("string")
    dataType("int")
    dataType("float")
    dataType("long")
    dataType("boolean")
    dataType("uuid")
    dataType("json")
    dataType("datetime")
    dataType("resource::uuid")
    dataType("resource::uuid::name")
    dataType("resource::uuid::link")
    dataType("string::list")
    dataType("int::list")
    dataType("boolean::list")
    dataType("uuid::list")
    dataType("json::list")
    dataType("resource::uuid::list")
    dataType("resource::uuid::link::list")

    
    /*
     * Create Visibility Types
     */
    val visibilityType = ReferenceFactory.createReferenceType(References.VisibilityType, None)(org, owner) _
    visibilityType("plain")
    visibilityType("encrypted")
    visibilityType("hidden")


    /*
     * Create Requirement Types
     */
    val requirementType = ReferenceFactory.createReferenceType(References.RequirementType, None)(org, owner) _
    requirementType("required")
    requirementType("required_wait")
    requirementType("optional")

    
    
    /*
     * Resource States
     */
    ReferenceFactory.createReferenceType(References.ResourceState, None)(org, owner)(ResourceStates.Active)
    // Like Active above, each resource state passes all three parameter lists inline, which has
    // the same effect as a partially applied helper; names come from ResourceStates constants.
    ReferenceFactory.createReferenceType(References.ResourceState, None)(org, owner)(ResourceStates.Deleted)
    ReferenceFactory.createReferenceType(References.ResourceState, None)(org, owner)(ResourceStates.Disabled)
    ReferenceFactory.createReferenceType(References.ResourceState, None)(org, owner)(ResourceStates.Failed)
    ReferenceFactory.createReferenceType(References.ResourceState, None)(org, owner)(ResourceStates.Corrupt)
    
    
    /*
     * Environment Types
     */
    ReferenceFactory.createReferenceType(
        References.EnvironmentType, None)(org, owner)("development")
    
    ReferenceFactory.createReferenceType(
        References.EnvironmentType, None)(org, owner)("test")
        
    ReferenceFactory.createReferenceType(
        References.EnvironmentType, None)(org, owner)("production")
        
    ReferenceFactory.createReferenceType(
        References.EnvironmentType, None)(org, owner)("service")
        
    // This final call is the method's value, so the Int returned is whatever it yields for
    // "other".
    ReferenceFactory.createReferenceType(
        References.EnvironmentType, None)(org, owner)("other")
  }
  
}
