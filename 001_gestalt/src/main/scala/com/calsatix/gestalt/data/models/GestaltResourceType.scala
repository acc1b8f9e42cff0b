/*
 * Models a resource type as a case class that passes every shared resource field straight to
 * ResourceLike and adds one field of its own, extend, an optional UUID of another type.
 * Description, created, modified, properties, variables, tags and auth default to None, so only
 * the ids, state, org, owner and name must be given.
 */
package com.calsatix.gestalt.data.models

import com.calsatix.gestalt.data.Hstore
import com.calsatix.gestalt.meta.api.sdk.ResourceOwnerLink

/**
 * Only extend is not passed on to ResourceLike, but as a case class parameter it still counts in
 * equals, hashCode and copy.
 */
case class GestaltResourceType(override val id: java.util.UUID,
                                  override val typeId: java.util.UUID,
                               val extend: Option[java.util.UUID] = None,
                                  override val state: java.util.UUID,
                                  override val orgId: java.util.UUID,
                                  override val owner: ResourceOwnerLink,
                                  override val name: String,
                                  override val description: Option[String] = None,
                                  override val created: Option[Hstore] = None,
                                  override val modified: Option[Hstore] = None,
                                  override val properties: Option[Hstore] = None,
                                  override val variables: Option[Hstore] = None,
                                  override val tags: Option[List[String]] = None,
                                  override val auth: Option[Hstore] = None) extends ResourceLike(id, typeId, state, orgId, owner, name, description, created, modified, properties, variables, tags, auth)
