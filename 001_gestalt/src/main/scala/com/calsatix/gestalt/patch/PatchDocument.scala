package com.calsatix.gestalt.patch

import play.api.libs.json.JsValue

/**
 * One JSON Patch operation; op is one of PatchOps.
 */
case class PatchOp(op: String, path: String, value: Option[JsValue] = None)

case class PatchDocument(ops: List[PatchOp])
