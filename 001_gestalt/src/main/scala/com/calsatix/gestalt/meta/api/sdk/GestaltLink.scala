/*
 * Models typed references to resources as a sealed link hierarchy; each link carries a type UUID,
 * an id and an optional name, href and properties. asMap flattens a link into string pairs, and
 * the companion object rebuilds an owner link from a java.util.Map that uses the same keys. Owner
 * links check their type when built, so rebuilding one from a map can throw.
 */
package com.calsatix.gestalt.meta.api.sdk

import java.util.UUID

import com.calsatix.gestalt.meta.api.errors._

import scala.collection.JavaConverters._

import ResourceIds._
sealed abstract class GestaltLink(
    val typeId: UUID, 
    val id: String, 
    val name: Option[String] = None, 
    val href: Option[String] = None, 
    val properties: Option[Map[String,String]] = None) {

  def asMap(): Map[String,String] = {
    val m = Map("type_id" -> typeId.toString, "id" -> id)
    // Pairs whose Option is None are left out: with name Some("a") and href None, the result holds
    // type_id, id and name; properties never appear.
    m ++ addToMap(m, "name", name) ++ addToMap(m, "href", href)
  }
  private def nvp(name: String, value: Any): String = "\"%s\"=>\"%s\"".format(name, value.toString)
  
  /**
   * Yields m plus the pair when value is defined, otherwise an empty map, so the caller's union
   * with m still keeps m's entries.
   */
  def addToMap(m: Map[String,String], name: String, value: Option[String]) = {
    if (value.isDefined) m ++ Map(name -> value.get) else Map[String,String]()
  }
  
  // Wraps this link in an Option.
  def asOpt[T >: GestaltLink](): Option[T]
}

case class ResourceLink(
    override val typeId: UUID,
    override val id: String, 
    override val name: Option[String] = None, 
    override val href: Option[String] = None,
    override val properties: Option[Map[String,String]] = None) 
    extends GestaltLink(typeId, id, name, href, properties) {
  
  override def asOpt[T >: GestaltLink](): Some[ResourceLink] = Some(this)
}

case class ResourceOwnerLink(
    override val typeId: UUID,
    override val id: String, 
    override val name: Option[String] = None, 
    override val href: Option[String] = None,
    override val properties: Option[Map[String,String]] = None) 
    extends GestaltLink(typeId, id, name, href, properties) {
  
  // Any typeId other than Org or User makes construction throw BadRequestException.
  if (!Seq(Org, User).contains(typeId)) {
    throw new BadRequestException("Invalid typeId. A ResourceOwnerLink must be of type Org or User.")
  }
  
  override def asOpt[T >: GestaltLink](): Some[ResourceOwnerLink] = Some(this)
}

object ResourceOwnerLink {
  def fromJavaMap(m: Any) = {
    val hs = asHstore(m)
    // A value that is not a UUID throws here, and a missing type_id or id key throws from Map
    // apply.
    val typeId = UUID.fromString(hs("type_id"))
    ResourceOwnerLink(typeId, hs("id"), asOpt(hs, "name"), asOpt(hs, "href"), asOpt(hs, "properties"))
  }
  def asOpt[T](m: Map[String, String], key: String): Option[T] = {
    if (m.contains(key)) Some(m(key).asInstanceOf[T]) else None
  }
  def asHstoreOpt(map: Option[Any]): Option[Map[String, String]] = {
    if (map.isEmpty) None
    else Some(map.get.asInstanceOf[java.util.Map[String,String]].asScala.toMap)
  }
  def asHstore(map: Any): Map[String,String] = {
    map.asInstanceOf[java.util.Map[String,String]].asScala.toMap
  }
}
