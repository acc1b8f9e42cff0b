/*
 * Abstract base with the fields resources share: UUIDs, an owner link, a name and optional Hstore
 * maps.
 */
package com.calsatix.gestalt.data.models

import java.util.UUID

import com.calsatix.gestalt.data.Hstore
import com.calsatix.gestalt.meta.api.sdk.ResourceOwnerLink

/**
 * No parameter has a default, so subclasses must pass all thirteen; created and modified are
 * Hstore maps, not timestamps.
 */
abstract class ResourceLike(val id: UUID, val typeId: UUID, val state: UUID, val orgId: UUID, val owner: ResourceOwnerLink,
                            val name: String, val description: Option[String],
                            val created: Option[Hstore], val modified: Option[Hstore],
                            val properties: Option[Hstore], val variables: Option[Hstore],
                            val tags: Option[List[String]], val auth: Option[Hstore])
