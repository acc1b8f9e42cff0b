package com.calsatix.gestalt

import scala.util.Try

import com.calsatix.gestalt.json.Js

import play.api.libs.json._

package object patch {
  
  implicit lazy val patchOpFormat  = Json.format[PatchOp]
  
  implicit lazy val patchDocFormat = Json.format[PatchDocument]
  
  object PatchOps {
    val Add     = "add"
    val Remove  = "remove"
    val Replace = "replace"
    val Test    = "test"
  }
  
  
  def seqPrepend[T](arr: Seq[T], value: T): Seq[T] = value +: arr
  
  def seqAppend[T](arr: Seq[T], value: T): Seq[T] = arr :+ value
  
  def seqAddAtIndex[T](arr: Seq[T], idx: Int, value: T): Seq[T] = {
    // isDefinedAt rejects idx == arr.size, so this cannot append; use seqAppend for that.
    bounds(arr,idx) {
      (arr.take(idx) :+ value) ++ arr.drop(idx)
    }  
  }
  
  def seqRemoveAtIndex[T](arr: Seq[T], idx: Int): Seq[T] = {
    bounds(arr, idx) { arr.take(idx) ++ arr.drop(idx + 1) }
  }
  
  def seqReplaceAtIndex[T](arr: Seq[T], idx: Int, value: T): Seq[T] = {
    bounds(arr, idx) { arr.take(idx) ++ (value +: arr.drop(idx + 1)) }      
  }
  
  /**
   * Replaces every element equal to test, not only the first.
   */
  def seqReplaceByValue[T](arr: Seq[T], test: T, value: T): Seq[T] = {
    arr map { t => if (test == t) value else t}
  }
  
  def upsert(json: JsObject, path: JsPath, value: JsValue): Try[JsObject] = {
    // Merges the put value into a copy of the whole object, creating the path if needed.
    recover { json.validate(__.json.update(path.json.put( value ))) }
  }
  
  def addAtIndex(json: JsObject, path: JsPath, index: Int, value: JsValue): Try[JsObject] = {
    // Uses the default allowAppend, so index equal to the array length appends at the end.
    ReadsIndexedArray(json, path, index) { arr =>
      JsArray((arr.take(index) ++ Vector(value)) ++ arr.drop(index))  
    }  
  }
  
  def appendToArray(json: JsObject, path: JsPath, value: JsValue): Try[JsObject] = {
    ReadsArray(json, path) { arr => JsArray(arr ++ Vector(value)) }
  }
  
  /**
   * An absent path fails here, before pruning is attempted.
   */
  def remove(json: JsObject, path: JsPath): Try[JsObject] = recover {
    JsPointer.value(json, path) match {
      case None    => throw new RuntimeException(s"$path does not exist.")
      case Some(_) => json.validate(path.json.prune)
    }
  }
  
  def removeAtIndex(json: JsObject, path: JsPath, index: Int): Try[JsObject] = {
    // allowAppend is false: the index must name an existing element.
    ReadsIndexedArray(json, path, index, false) { arr =>
      JsArray(arr.take(index) ++ arr.drop(index + 1))
    }
  }
  
  def replaceAtIndex(json: JsObject, path: JsPath, index: Int, value: JsValue): Try[JsObject] = {
    ReadsIndexedArray(json, path, index, false) { arr =>
      JsArray(seqReplaceAtIndex(arr, index, value))
    }
  }
  
  def replaceByValue(json: JsObject, path: JsPath, test: JsValue, value: JsValue): Try[JsObject] = {
    ReadsArray(json, path) { arr => JsArray(seqReplaceByValue(arr, test, value)) }
  }
  
  /*
   * PRIVATE METHODS
   * These methods are used internally and not exported (by way of package object).
   */
  
  protected[patch] def recover(result: => JsResult[JsObject]) = {
    // result is by-name, so exceptions raised while evaluating it are also captured.
    Try {
      result recoverTotal { e => throw new RuntimeException(Js.errorString(e)) }
    }
  }
  
  protected[patch] def JsonUpdate(json: JsObject, path: JsPath)(reader: Reads[JsValue]) = {
    json.validate(path.json.update(reader))    
  }
  
  /**
   * Reads a specific JSON array from a parent JsObject
   * 
   * @param json the parent JsObject to operation on.
   * @param path JsPath to the array we need to read.
   * @param result a block returning a JsArray. This will always be a copy of the array we read with modifications.
   */
  protected[patch] def ReadsArray(json: JsObject, path: JsPath)(result: Seq[JsValue] => JsArray) = {
    
    // Catches both the error thrown by NotJsonArray inside the reader and validation failures
    // turned into RuntimeException.
    Try {
      JsonUpdate(json, path) {
        
        val r: Reads[JsValue] = Reads.of[JsValue] map {
          case a: JsArray => result(a.value)
          case _          => NotJsonArray(path.toString)
        }
        r
        
      } asEither match {
        case Right(obj) => obj
        case Left(err)  => throw new RuntimeException(Js.errorString(err))
      }
    }
  }

  /**
   * Reads a specific index inside of a JSON array from a parent JsObject.
   * 
   * @param json the parent JsObject to operation on.
   * @param path JsPath to the array we need to read.
   * @param index the array index to read. Will be checked to ensure it is in bounds.
   * @param allowAppend if true, allows the index to be == array.length, for appending values to the array.
   * @param result a block returning a JsArray. This will be a copy of the array we read with modifications.
   */
  protected[patch] def ReadsIndexedArray(json: JsObject, path: JsPath, index: Int, allowAppend: Boolean = true)(result: Seq[JsValue] => JsArray) = {
    
    // Catches both the error thrown below from inside the reader (not an array, bad index) and
    // validation failures turned into RuntimeException.
    Try {
      JsonUpdate(json, path) {
        
        val r: Reads[JsValue] = Reads.of[JsValue] map {
          case a: JsArray => bound(a.value, index, allowAppend) { result(a.value) }
          case _          => NotJsonArray(path.toString)
        }
        r
      
      } asEither match {
        case Right(obj) => obj
        case Left(err)  => throw new RuntimeException(Js.errorString(err))
      }
    }
  }
  
  /**
   * None when the value's string form is not an Int, e.g. "3" gives Some(3), "3.0" gives None.
   */
  protected[patch] def asInt[T](s: T): Option[Int] = {
    Try {
      s.toString.toInt
    } toOption
  }
  
  /**
   * Index rules: with allowAppend, index may equal the size, so for 3 elements 0..3 passes,
   * otherwise only 0..2. Out-of-range indexes throw rather than returning a value.
   */
  protected[patch] def bound[A,B](array: Seq[A], index: Int, allowAppend: Boolean = true)(block: => B): B = {
    val ubound = if (allowAppend) array.size else array.size - 1
    if (index < 0 || index > ubound) {
      IndexOutOfBounds
    } else {
      block
    }
  }
  
  protected[patch] def bounds[T](array: Seq[T], index: Int)(block: => Seq[T]) = {
    if (!array.isDefinedAt(index)) throw new IllegalArgumentException("Invalid array index.")
    block
  }
  
  protected[patch] def bounds[T](array: Seq[T], indicies: Int*)(block: => Seq[T]) = {
    indicies foreach { i =>
      if (!array.isDefinedAt(i)) throw new IllegalArgumentException("Invalid array index.")
    }
    block
  }
  
  private def IndexOutOfBounds = {
    throw new IllegalArgumentException("Array index is out of bounds.")    
  }
  
  private def NotJsonArray(path: String): Nothing = {
    throw new IllegalArgumentException(s"$path is not a JSON array.")
  }
  
}
