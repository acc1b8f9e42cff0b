/*
 * Defines an immutable resource record that forwards every constructor field, in declaration
 * order, to the ResourceLike base class while overriding each of its members with a case-class
 * value.
 */
package com.calsatix.gestalt.data.models

import com.calsatix.gestalt.data._
import java.util.UUID

import com.calsatix.gestalt.meta.api.sdk.ResourceOwnerLink

/**
 * Only id through name are required; the other fields default to None, so callers may omit them.
 */
case class GestaltResourceInstance(
    override val id: UUID,
    override val typeId: UUID,
    override val state: UUID,
    override val orgId: UUID,
    override val owner: ResourceOwnerLink,
    override val name: String,
    override val description: Option[String] = None,
    override val created: Option[Hstore] = None,
    override val modified: Option[Hstore] = None,
    override val properties: Option[Hstore] = None,
    override val variables: Option[Hstore] = None,
    override val tags: Option[List[String]] = None,
    override val auth: Option[Hstore] = None) extends ResourceLike(
      id, typeId, state, orgId, owner, name, description,
      created, modified, properties, variables, tags, auth)
