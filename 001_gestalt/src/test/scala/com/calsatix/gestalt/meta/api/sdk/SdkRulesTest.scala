/*
 * Checks SDK rules that need no server: HostConfig's protocol and port defaults, link maps and
 * which type ids may own a resource, the mapping from API error codes to exception classes, the
 * JSON and text forms of an ApiException, and the build info objects.
 */
package com.calsatix.gestalt.meta.api.sdk

import java.util.UUID

import com.calsatix.gestalt.meta.api.errors._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

import scala.collection.JavaConverters._

class SdkRulesTest {

  @Test def hostConfigProtocolsAndPorts(): Unit = {
    // The protocol is trimmed and lower-cased, and with no port https gets 443, which the URL
    // spells out.
    val https = HostConfig(" HTTPS ", "example.test", None)
    assertEquals(443, https.getPort())
    assertEquals("https://example.test:443", https.url.toString)
    assertEquals(8080, HostConfig("http", "h", Some(8080)).getPort())
    // make fills a missing URL port from the protocol default, here 80 for http.
    assertEquals(Some(80), HostConfig.make(new java.net.URL("http://h/x")).port)
    assertEquals(Some(9000), HostConfig.make(new java.net.URL("https://h:9000")).port)
    // Other protocols, such as ftp, throw IllegalArgumentException.
    try { HostConfig("ftp", "h", None); fail() } catch { case e: IllegalArgumentException => () }
  }

  @Test def linksAsMapsAndTheOwnerRule(): Unit = {
    val id = UUID.randomUUID.toString
    // The map holds type_id, id and name only, since no other field was set.
    assertEquals(Map("type_id" -> ResourceIds.DataType.toString, "id" -> id, "name" -> "a"),
      ResourceLink(ResourceIds.DataType, id, name = Some("a")).asMap)
    val owner = ResourceOwnerLink(ResourceIds.User, id, href = Some("/users/x"))
    assertEquals(owner, ResourceOwnerLink.fromJavaMap(owner.asMap.asJava))
    // A DataType id cannot own a resource and fails with BadRequestException; a map without an id
    // fails with NoSuchElementException.
    try { ResourceOwnerLink(ResourceIds.DataType, id); fail() } catch { case e: BadRequestException => () }
    try { ResourceOwnerLink.fromJavaMap(Map("type_id" -> ResourceIds.Org.toString).asJava); fail() } catch {
      case e: NoSuchElementException => ()
    }
  }

  @Test def apiErrorCodesBecomeTheirExceptions(): Unit = {
    val expected = Map(400 -> classOf[BadRequestException], 401 -> classOf[UnauthorizedException],
      403 -> classOf[ForbiddenException], 404 -> classOf[ResourceNotFoundException], 406 -> classOf[NotAcceptableException],
      409 -> classOf[ConflictException], 415 -> classOf[UnsupportedMediaTypeException],
      422 -> classOf[UnprocessableEntityException], 500 -> classOf[InternalErrorException], 503 -> classOf[GenericApiException])
    // 503 has no class of its own and becomes GenericApiException, which still carries the code.
    expected foreach { case (code, cls) =>
      val t = ApiError(code, "m").throwable()
      assertEquals(cls, t.getClass)
      assertEquals(code, t.asInstanceOf[ApiException].code)
    }
  }

  @Test def apiExceptionAsJsonAndToString(): Unit = {
    val e = ConflictException("taken", Some(Json.obj("id" -> "x")))
    assertEquals(Json.obj("code" -> 409, "message" -> "taken", "payload" -> Json.obj("id" -> "x")), e.asJson)
    assertEquals(ApiError(409, "taken", Some(Json.obj("id" -> "x"))), e.asError)
    // toString appends the payload between --- lines only when there is a payload.
    assertEquals("ConflictException(409, taken), JSON:\n---{\"id\":\"x\"}\n---", e.toString)
    assertEquals("ForbiddenException(403, no)", ForbiddenException("no").toString)
  }

  @Test def buildInfoAsJsonAndText(): Unit = {
    val json = Json.parse(com.calsatix.gestalt.data.BuildInfo.toJson)
    assertEquals("0.8.5", (json \ "version").as[String])
    assertEquals("1536624165677", (json \ "builtAtMillis").as[String])
    assertTrue(com.calsatix.gestalt.security.sdk.BuildInfo.toString.startsWith("name: gestalt-security-sdk-scala, version: 2.4.7"))
  }
}
