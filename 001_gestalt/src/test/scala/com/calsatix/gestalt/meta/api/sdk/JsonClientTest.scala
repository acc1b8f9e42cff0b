/*
 * Exercises JsonClient over HTTP against two loopback servers on system-chosen ports. One is a
 * StandInServer, which requires a bearer token obtained from its own login; the other is an echo
 * server that reports the method, path and headers it received. The tests cover URL building, the
 * five verbs, where credentials come from, caller headers, per-call and host timeouts, and
 * byte-array conversion. Both servers are lazy vals in the companion, so each starts once per JVM
 * and all tests share it.
 */
package com.calsatix.gestalt.meta.api.sdk

import java.net.InetSocketAddress

import com.calsatix.gestalt.stubs.StandInServer
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

import JsonClient._

object JsonClientTest {
  /**
   * Port 0 lets the system pick a free port, which the tests read back from boundPort.
   */
  lazy val standIn = new StandInServer(0, "admin", "secret").start()

  /** A bearer token from the stand-in's login, the way a caller gets one. */
  lazy val token = {
    // A form-encoded password grant; the token is the access_token field of the JSON reply.
    val rs = Await.result(JsonClient.newClient().url(s"http://127.0.0.1:${standIn.boundPort}/root/oauth/issue")
      .post(Map("grant_type" -> Seq("password"), "username" -> Seq("admin"), "password" -> Seq("secret"))), 10.seconds)
    (rs.json \ "access_token").as[String]
  }

  /** Answers with the method, path and headers it got, after the delay named in the path (ms). */
  lazy val echo = {
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/", new HttpHandler {
      def handle(ex: HttpExchange): Unit = {
        // The leading digits of the path set the delay: "/1500" sleeps 1.5 s, while "/a" has no
        // digits and sleeps 0.
        Thread.sleep(ex.getRequestURI.getPath.stripPrefix("/").takeWhile(_.isDigit) match { case "" => 0L case n => n.toLong })
        // Header names are lower-cased and repeated values joined with commas, so tests look up
        // x-trace or authorization.
        val hs = ex.getRequestHeaders.asScala.map { case (k, v) => k.toLowerCase -> JsString(v.asScala.mkString(",")) }
        val body = Json.obj("method" -> ex.getRequestMethod, "path" -> ex.getRequestURI.getPath, "headers" -> JsObject(hs.toSeq)).toString.getBytes("UTF-8")
        // The length sent is the byte count of the UTF-8 body, not its character count.
        ex.sendResponseHeaders(200, body.length); ex.getResponseBody.write(body); ex.close()
      }
    })
    s.start()
    s
  }
}

class JsonClientTest {
  import JsonClientTest._

  private def run(f: scala.concurrent.Future[play.api.libs.ws.WSResponse]) = Await.result(f, 20.seconds)
  private def standInClient(creds: Option[APICredential]) =
    new JsonClient(HostConfig("http", "127.0.0.1", Some(standIn.boundPort), creds = creds))

  @Test def crudAgainstTheStandInWithABearerToken(): Unit = {
    val client = standInClient(Some(BearerCredential(token)))
    assertEquals(s"http://127.0.0.1:${standIn.boundPort}/root/workspaces", client.url("/root/workspaces"))
    // The protocol is trimmed and case-insensitive, so " HTTP " still reaches the server.
    assertEquals(200, run(new JsonClient(HostConfig(" HTTP ", "127.0.0.1", Some(standIn.boundPort), creds = client.config.creds)).get("/root")).status)
    // A path without a leading slash resolves the same as one that has it.
    assertEquals("root", (run(client.get("root")).json \ "properties" \ "fqon").as[String])
    val created = run(client.post("/root/workspaces", Some(Json.obj("name" -> "w"))))
    assertEquals(201, created.status)
    val id = (created.json \ "id").as[String]
    assertEquals(200, run(client.put("/root/workspaces", Some(Json.obj("id" -> id, "name" -> "w2")))).status)
    assertEquals("w2", (run(client.get(s"/root/workspaces/${id}")).json \ "name").as[String])
    val patched = run(client.patch(s"/root/workspaces/${id}", Json.arr()))
    // The server refuses PATCH with a 405 and a JSON message, which the client hands back as an
    // ordinary response.
    assertEquals(405, patched.status)
    assertTrue((patched.json \ "message").as[String].startsWith("PATCH"))
    assertEquals(204, run(client.delete(s"/root/workspaces/${id}")).status)
    assertEquals(404, run(client.get(s"/root/workspaces/${id}")).status)
  }

  @Test def credentialsComeOnlyFromTheConfig(): Unit = {
    val bare = standInClient(None)
    assertEquals(401, run(bare.get("root")).status)
    // withCredential and withHost each give a client with a changed config, and the Authorization
    // header comes from that config's credential.
    assertEquals(200, run(bare.withCredential(Some(BearerCredential(token))).get("root")).status)
    val other = bare.withHost(HostConfig("http", "127.0.0.1", Some(echo.getAddress.getPort), creds = Some(BearerCredential("t"))))
    assertEquals("Bearer t", (run(other.get("x")).json \ "headers" \ "authorization").as[String])
  }

  @Test def callerHeadersReachTheServerForEveryMethod(): Unit = {
    // withClient swaps in a client made here, which the test closes at the end.
    val client = new JsonClient(HostConfig("http", "127.0.0.1", Some(echo.getAddress.getPort))).withClient(JsonClient.newClient())
    val hdrs = Map("X-Trace" -> "abc")
    val answers = Seq(client.get("a", hdrs), client.post("a", None, hdrs), client.put("a", None, hdrs),
      client.patch("a", Json.obj(), hdrs), client.delete("a", hdrs)).map(f => run(f).json)
    assertEquals(Seq("GET", "POST", "PUT", "PATCH", "DELETE"), answers.map(j => (j \ "method").as[String]))
    answers foreach { j => assertEquals("abc", (j \ "headers" \ "x-trace").as[String]) }
    client.close()
  }

  @Test def timeoutIsInMillisecondsAndDefaultsToTheHostConfigs(): Unit = {
    val client = new JsonClient(HostConfig("http", "127.0.0.1", Some(echo.getAddress.getPort)))
    assertEquals(200, run(client.get("0")).status)
    // The per-call timeout is in milliseconds: 300 against a 1500 ms delay ends in a
    // TimeoutException, and so does a host timeout of 1.
    try { run(client.get("1500", timeout = 300)); fail("no timeout") } catch {
      case e: java.util.concurrent.TimeoutException => ()
    }
    try { run(client.withHost(client.config.copy(timeout = 1)).get("1500")); fail("no host timeout") } catch {
      case e: java.util.concurrent.TimeoutException => ()
    }
  }

  @Test def byteArraysRoundTripAndEmptyIsRefused(): Unit = {
    val client = standInClient(None)
    val json = Json.obj("a" -> 1)
    assertEquals(json, client.fromByteArray(client.toByteArray(Some(json))))
    // None gives an empty array, but an empty array is refused with IllegalArgumentException, so
    // the two calls do not reverse each other on empty input.
    assertEquals(0, client.toByteArray(None).length)
    try { client.fromByteArray(Array.empty); fail() } catch { case e: IllegalArgumentException => () }
  }
}
