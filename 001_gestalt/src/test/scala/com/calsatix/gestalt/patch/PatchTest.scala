/*
 * Checks the JSON patch helpers on one small document: JSON Pointer parsing into JsPaths and array
 * pointers, object upsert and remove, array edits and their index bounds, the plain Seq edits, and
 * the JSON form of a PatchDocument. Each patch returns a Try, and the tests inspect the failure
 * messages.
 */
package com.calsatix.gestalt.patch

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

class PatchTest {
  val doc = Json.obj("a" -> Json.obj("b" -> 1), "xs" -> Json.arr(1, 2, 3))
  val xs = __ \ "xs"

  /**
   * Asserts that the Try failed and returns its message for substring checks.
   */
  private def failure(t: scala.util.Try[JsObject]) = { assertTrue(t.isFailure); t.failed.get.getMessage }

  @Test def pointers(): Unit = {
    assertEquals(Some(JsNumber(1)), JsPointer.value(doc, "/a/b"))
    assertEquals(None, JsPointer.value(doc, "/a/c"))
    assertEquals(Some(JsNumber(2)), JsPointer.value(doc, "/xs/1"))
    assertEquals((__ \ "xs")(0), JsPointer.toJsPath("/xs/0"))
    // A trailing slash adds no empty component.
    assertEquals(List("a", "b"), JsPointer.toComponents("/a/b/"))
    assertEquals(JsValuePointer("/a/b"), JsPointer.newPointer("/a/b"))
    // The last segment picks the pointer: "-" appends, digits index, and ?value='...' selects by
    // the JSON value inside the quotes, here the number 3.
    assertEquals(JsArrayPointer("/xs/-", Appender("-")), JsPointer.newPointer("/xs/-"))
    assertEquals(JsArrayPointer("/xs/2", Indexed(2)), JsPointer.newPointer("/xs/2"))
    val bySelector = JsPointer.newPointer("/xs/?value='3'")
    assertEquals(JsArrayPointer("/xs/?value='3'", ValueSelector(JsNumber(3))), bySelector)
    // A selector pointer's JsPath stops at the array itself.
    assertEquals(xs, bySelector.toJsPath)
    // Without the quotes the selector does not parse.
    assertTrue(JsPointer.parseSelector("/xs/?value=3").isFailure)
  }

  @Test def objectPatches(): Unit = {
    // upsert creates the missing object c on the way to d.
    assertEquals(Json.obj("a" -> Json.obj("b" -> 1, "c" -> Json.obj("d" -> true))) ++ Json.obj("xs" -> Json.arr(1, 2, 3)),
      upsert(doc, __ \ "a" \ "c" \ "d", JsBoolean(true)).get)
    assertEquals(Json.obj("a" -> Json.obj(), "xs" -> Json.arr(1, 2, 3)), remove(doc, __ \ "a" \ "b").get)
    assertTrue(failure(remove(doc, __ \ "nope")).contains("does not exist"))
  }

  @Test def arrayPatchesAndTheirBounds(): Unit = {
    def arr(json: JsObject) = (json \ "xs").as[Seq[Int]]
    assertEquals(Seq(1, 2, 3, 4), arr(appendToArray(doc, xs, JsNumber(4)).get))
    assertEquals(Seq(0, 1, 2, 3), arr(addAtIndex(doc, xs, 0, JsNumber(0)).get))
    // Index 3 on three elements is allowed and appends, while 4 is out of bounds.
    assertEquals(Seq(1, 2, 3, 9), arr(addAtIndex(doc, xs, 3, JsNumber(9)).get))
    assertTrue(failure(addAtIndex(doc, xs, 4, JsNumber(9))).contains("out of bounds"))
    assertEquals(Seq(1, 3), arr(removeAtIndex(doc, xs, 1).get))
    assertTrue(failure(removeAtIndex(doc, xs, 3)).contains("out of bounds"))
    assertEquals(Seq(1, 7, 3), arr(replaceAtIndex(doc, xs, 1, JsNumber(7)).get))
    assertTrue(replaceAtIndex(doc, xs, -1, JsNumber(7)).isFailure)
    assertEquals(Seq(1, 5, 3), arr(replaceByValue(doc, xs, JsNumber(2), JsNumber(5)).get))
    // The target must exist and be an array; a missing path reports the pointer and Play's
    // error.path.missing key.
    assertTrue(failure(appendToArray(doc, __ \ "a", JsNumber(1))).contains("is not a JSON array"))
    val missing = failure(appendToArray(doc, __ \ "zs", JsNumber(1)))
    assertTrue(missing, missing.contains("/zs") && missing.contains("error.path.missing"))
  }

  @Test def seqFunctions(): Unit = {
    assertEquals(Seq(0, 1, 2), seqPrepend(Seq(1, 2), 0))
    assertEquals(Seq(1, 2, 3), seqAppend(Seq(1, 2), 3))
    assertEquals(Seq(1, 9, 2), seqAddAtIndex(Seq(1, 2), 1, 9))
    assertEquals(Seq(2), seqRemoveAtIndex(Seq(1, 2), 0))
    assertEquals(Seq(1, 8), seqReplaceAtIndex(Seq(1, 2), 1, 8))
    // seqReplaceByValue replaces every match, not just the first.
    assertEquals(Seq(4, 2, 4), seqReplaceByValue(Seq(1, 2, 1), 1, 4))
    // seqAddAtIndex refuses an index equal to the length, which addAtIndex on JSON allows.
    try { seqAddAtIndex(Seq(1, 2), 2, 9); fail() } catch { case e: IllegalArgumentException => () }
  }

  @Test def patchDocumentsAsJson(): Unit = {
    val d = PatchDocument(List(PatchOp(PatchOps.Add, "/a/c", Some(JsNumber(1))), PatchOp(PatchOps.Remove, "/a/b")))
    val json = Json.toJson(d)
    // A None value is left out of the op's JSON.
    assertEquals(Json.obj("op" -> "remove", "path" -> "/a/b"), (json \ "ops")(1).get)
    assertEquals(d, json.as[PatchDocument])
    assertTrue(Json.obj("path" -> "/a").validate[PatchOp].isError)
  }
}
