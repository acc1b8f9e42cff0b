/*
 * Immutable case classes that group attribute formats and optional type properties under one
 * resource type id.
 */
package com.calsatix.gestalt.data.models

import com.calsatix.gestalt.data._

import java.util.UUID

case class GestaltResourceFormat(
  resourceTypeId: UUID,
  attributes: List[GestaltAttributeFormat],
  properties: Option[List[GestaltTypeProperty]])

/**
 * The input and output data types are kept as separate ids.
 */
case class GestaltAttributeFormat( 
    field: String,
    resourceTypeId: UUID,
    inputDataType: UUID,
    outputDataType: UUID, 
    properties: Option[Hstore], 
    auth: Option[Hstore])
