package com.calsatix.gestalt.data

import java.util.UUID

import com.calsatix.gestalt.meta.api.sdk.ResourceOwnerLink
import scalikejdbc._

object ReferenceFactory {

  /**
   * Inserts one row, with a new id, into the reference table named by referenceType and returns
   * the update count.
   */
  def createReferenceType(referenceType: String, description: Option[String])(org: UUID, owner: ResourceOwnerLink)(name: String): Int = {
    val table = Repository.table(referenceType)
    sql"""
      INSERT INTO ${table} (id, name, description, org_id, owner)
      VALUES (${UUID.randomUUID}, ${name}, ${description}, ${org}, ${asJavaMap(Some(owner.asMap))}::HSTORE)
    """.update.apply()
  }
}
