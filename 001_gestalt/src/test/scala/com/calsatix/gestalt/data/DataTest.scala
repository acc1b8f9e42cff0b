/*
 * Runs the data layer against a PostgreSQL database that Db.ready sets up once and
 * loadReferenceData then fills. It checks name and id lookups of the reference kinds and the
 * BadRequest messages for unknown ones. It also checks a TypeProperty round trip through
 * GestaltTypeProperty, task create, find and delete results, and DataUtil's table helpers.
 */
package com.calsatix.gestalt.data

import java.util.UUID

import com.calsatix.gestalt.data.bootstrap.{MetaReferenceData, TypeProperty}
import com.calsatix.gestalt.data.models.GestaltTask
import com.calsatix.gestalt.meta.api.errors.BadRequestException
import com.calsatix.gestalt.meta.api.sdk.ResourceStates
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import scalikejdbc._

object DataTest {
  @BeforeClass def bootstrap(): Unit = {
    Db.ready
    assertEquals(1, new MetaReferenceData(Db.org, Db.owner).loadReferenceData())
  }
}

class DataTest {
  import Db._

  @Test def lookupsAnswerFromTheBootstrappedTables(): Unit = {
    val string = DataType.id("string")
    assertEquals("string", DataType.name(string))
    // A name lookup ignores surrounding spaces, so " string " is found while a misspelling is not.
    assertTrue(DataType.exists(string) && DataType.exists(" string ") && !DataType.exists("strung"))
    assertTrue(DataType.canBeReference(DataType.id("resource::uuid::link")))
    assertFalse(DataType.canBeReference(string))
    // An unknown id makes canBeReference false rather than throwing, unlike name and id, which
    // throw.
    assertFalse(DataType.canBeReference(UUID.randomUUID))
    assertEquals("required_wait", RequirementType.name(RequirementType.id("required_wait")))
    assertTrue(VisibilityType.exists("encrypted"))
    assertTrue(ResourceState.exists(ResourceStates.Corrupt))
    assertEquals("other", EnvironmentType.name(EnvironmentType.id("other")))
  }

  @Test def unknownNameOrIdIsABadRequestNamingTheKind(): Unit = {
    try { DataType.id("nope"); fail() } catch {
      case e: BadRequestException => assertEquals("DataType with name 'nope' not found.", e.message)
    }
    val id = UUID.randomUUID
    try { VisibilityType.name(id); fail() } catch {
      case e: BadRequestException => assertEquals(s"VisibilityType with ID '${id}' not found.", e.message)
    }
  }

  @Test def typePropertyGoesToGestaltAndBack(): Unit = {
    val typeId = UUID.randomUUID
    val tp = TypeProperty("size", "int", require = "optional", visibility = "hidden")
    // toGestalt resolves each name to its reference id and sets the state to the id of active.
    val g = tp.toGestalt(org, owner, typeId)
    assertEquals(DataType.id("int"), g.datatype)
    assertEquals(ResourceState.id(ResourceStates.Active), g.state)
    assertEquals(RequirementType.id("optional"), g.requirementType)
    assertEquals(typeId, g.appliesTo)
    assertEquals(tp, TypeProperty.fromResource(g))
  }

  @Test def tasksAreCreatedFoundAndDeleted(): Unit = {
    val service = UUID.randomUUID
    // Every id except org and service is random, so an owner lookup finds one task only; props is
    // tried both set and as None.
    def task(props: Option[Hstore]) = GestaltTask(UUID.randomUUID, org, UUID.randomUUID,
      "t", Some("a task"), new DateTime(1500000000000L), service, UUID.randomUUID, "detail", props)
    val a = TaskFactory.create(task(Some(Map("k" -> "v", "x" -> "y")))).get
    val b = TaskFactory.create(task(None)).get
    assertEquals(Some(a), TaskFactory.findById(a.id).get)
    assertEquals(Some(b), TaskFactory.findById(b.id).get)
    assertEquals(Set(a, b), TaskFactory.findAllByService(service).get.toSet)
    assertEquals(List(a), TaskFactory.findAllByOwner(a.ownerId).get)
    assertTrue(TaskFactory.findAll(org).get.contains(b))
    // delete returns the row count: 1 the first time, then 0 once the row is gone.
    assertEquals(1, TaskFactory.delete(a.id).get)
    assertEquals(None, TaskFactory.findById(a.id).get)
    assertEquals(0, TaskFactory.delete(a.id).get)
    // Only b is still there, so deleting both ids removes a single row.
    assertEquals(1, TaskFactory.deleteAllIn(Seq(a.id, b.id)).get)
    assertTrue(TaskFactory.findAllByService(service).get.isEmpty)
  }

  @Test def dataUtilCreatesChecksAndDropsTables(): Unit = {
    DataUtil.dropTableIfExists("public", "util_probe").get
    assertFalse(DataUtil.tableExists("public", "util_probe"))
    DataUtil.createTable(sql"CREATE TABLE util_probe (id UUID PRIMARY KEY)").get
    assertTrue(DataUtil.tableExists("public", "util_probe"))
    val id = UUID.randomUUID
    sql"INSERT INTO util_probe (id) VALUES (${id})".update.apply()(AutoSession)
    assertTrue(DataUtil.rowExistsUuid("public", "util_probe", id))
    assertFalse(DataUtil.rowExistsUuid("public", "util_probe", UUID.randomUUID))
    assertTrue(DataUtil.dropTable("public", "util_probe").isSuccess)
    // dropTable fails on a missing table while dropTableIfExists succeeds, and bad SQL given to
    // createTable comes back as a Failure rather than a throw.
    assertTrue(DataUtil.dropTable("public", "util_probe").isFailure)
    assertTrue(DataUtil.dropTableIfExists("public", "util_probe").isSuccess)
    assertTrue(DataUtil.createTable(sql"CREATE TABLE").isFailure)
  }
}
