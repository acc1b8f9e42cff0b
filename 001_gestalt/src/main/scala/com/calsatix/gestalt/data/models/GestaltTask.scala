/*
 * Immutable task record tied by UUID to an organization, owner, service and status.
 */
package com.calsatix.gestalt.data.models

import org.joda.time.DateTime
import java.util.UUID
import com.calsatix.gestalt.data.Hstore

/**
 * Only description and properties have defaults, both None.
 */
case class GestaltTask(id: UUID, orgId: UUID, ownerId: UUID,
                       name: String, description: Option[String] = None, created: DateTime,
                       serviceId: UUID, statusId: UUID, detail: String, properties: Option[Hstore] = None)
