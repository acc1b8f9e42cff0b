/*
 * Immutable reference-data record where only id and name are required and every other field
 * defaults to None.
 */
package com.calsatix.gestalt.data.models

import java.util.UUID

case class GestaltReferenceData(
  id: UUID,
  name: String,
  description: Option[String] = None,
  properties: Option[Map[String,String]] = None,
  tags: Option[List[String]] = None,
  auth: Option[Map[String, String]] = None
)
