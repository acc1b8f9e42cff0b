/*
 * A resource-type property as stored: appliesTo is the owning type's id, and datatype, state,
 * requirement and visibility are reference ids.
 */
package com.calsatix.gestalt.data.models

import java.util.UUID

import com.calsatix.gestalt.meta.api.sdk.ResourceOwnerLink

case class GestaltTypeProperty(
    appliesTo: UUID,
    state: UUID,
    orgId: UUID,
    owner: ResourceOwnerLink,
    datatype: UUID,
    name: String,
    refersTo: Option[UUID] = None,
    isSystem: Boolean = false,
    requirementType: UUID,
    visibilityType: UUID)
