/*
 * Serves a JSON HTTP API on a loopback port entirely from memory. A form POST to root/oauth/issue
 * with the configured user name and password returns a bearer token, and every other request must
 * carry one of those tokens. Paths are routed by segment: first an org's fqon, then collection/id
 * pairs that walk down from that org through each resource's parent. Each request runs under a
 * lock on the server object, so the token set and the store change one request at a time.
 * Resources sit in an insertion-ordered map keyed by id, seeded with a root organization, and are
 * lost when the process ends.
 */
package com.calsatix.gestalt.stubs

/*
 * STAND-IN: this is not the meta resource server nor the security login server, which can't be had
 * here. It is one small process that answers the calls the CLI and JsonClient make of both, written
 * from those calls: it issues bearer tokens for one user name and password, and keeps resources in
 * memory as JSON. It refuses every licence, as a licence server's stand-in must.
 *
 *   java -jar stubs/target/gestalt-stubs.jar [port] [username] [password]
 */

import java.net.{InetSocketAddress, URLDecoder}
import java.util.UUID

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import scala.collection.mutable
import scala.io.Source

class StandInServer(port: Int, username: String, password: String) {

  private case class Resource(id: String, kind: String, orgId: String, parent: Option[String], json: JsObject)

  private val tokens = mutable.Set[String]()
  private val store = mutable.LinkedHashMap[String, Resource]()

  private val kindNames = Map(
    "organizations" -> "Gestalt::Resource::Organization",
    "workspaces"    -> "Gestalt::Resource::Workspace",
    "environments"  -> "Gestalt::Resource::Environment",
    "providers"     -> "Gestalt::Configuration::Provider",
    "containers"    -> "Gestalt::Resource::Container",
    "lambdas"       -> "Gestalt::Resource::Node::Lambda",
    "policies"      -> "Gestalt::Resource::Policy",
    "rules"         -> "Gestalt::Resource::Rule",
    "entitlements"  -> "Gestalt::Resource::Entitlement",
    "groups"        -> "Gestalt::Resource::Group",
    "users"         -> "Gestalt::Resource::User")

  private val root = {
    val id = UUID.randomUUID.toString
    val r = Resource(id, "organizations", id, None, Json.obj("id" -> id, "name" -> "root",
      "resource_type" -> kindNames("organizations"), "properties" -> Json.obj("fqon" -> "root")))
    store(id) = r
    r
  }

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", new com.sun.net.httpserver.HttpHandler {
    def handle(ex: HttpExchange): Unit = try {
      val (status, body) = StandInServer.this.synchronized(route(ex))
      val bytes = if (status == 204) Array.empty[Byte] else body.toString.getBytes("UTF-8")
      ex.getResponseHeaders.set("Content-Type", "application/json")
      ex.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
      if (bytes.nonEmpty) ex.getResponseBody.write(bytes)
    } finally ex.close()
  })

  def start(): StandInServer = { server.start(); this }
  def stop(): Unit = server.stop(0)
  def boundPort: Int = server.getAddress.getPort

  private type Reply = (Int, JsValue)
  private def error(code: Int, message: String): Reply = (code, Json.obj("code" -> code, "message" -> message))
  private def notFound(what: String): Reply = error(404, s"not found: ${what}")

  private def route(ex: HttpExchange): Reply = {
    val method = ex.getRequestMethod
    val path = ex.getRequestURI.getPath
    val text = Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString
    // A rule lives in a policies/rules collection; it is walked as the one collection "rules".
    val segs = path.replace("policies/rules", "rules").split("/").filter(_.nonEmpty).toList

    if (method == "POST" && segs == List("root", "oauth", "issue")) issue(text)
    else if (!authorized(ex)) error(401, "a bearer token issued by this server is required")
    else {
      lazy val body = parse(text)
      (method, segs) match {
        case ("POST", List(_, "licenses")) => error(403, "license refused: this stand-in accepts no license")
        case ("GET", List(_, "resourcetypes")) => (200, JsArray(kinds.map(k => Json.obj("id" -> kindId(k), "name" -> k))))
        case ("GET", List(_, "resourcetypes", id, "schema")) => schema(id)
        case ("GET", List("orgs")) => (200, JsArray(all("organizations").map(_.json)))
        case ("GET", List(fqon, "orgs")) => org(fqon).map(o => (200, JsArray(all("organizations").filter(_.parent == Some(o.id)).map(_.json)))).getOrElse(notFound(fqon))
        case ("GET", List("organizations", id)) => store.get(id).filter(_.kind == "organizations").map(r => (200, r.json)).getOrElse(notFound(id))
        case (_, fqon :: rest) => org(fqon) match {
          case None => notFound(fqon)
          case Some(o) => if (rest.isEmpty) orgRequest(method, o, body) else walk(method, o, o, rest, body)
        }
        case _ => notFound(path)
      }
    }
  }

  private def issue(form: String): Reply = {
    val fields = form.split("&").filter(_.contains("=")).map { kv =>
      val Array(k, v) = kv.split("=", 2)
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap
    if (fields.get("grant_type") == Some("password") && fields.get("username") == Some(username)
        && fields.get("password") == Some(password)) {
      val token = UUID.randomUUID.toString
      tokens += token
      (200, Json.obj("access_token" -> token, "token_type" -> "bearer"))
    } else error(401, "invalid username or password")
  }

  private def authorized(ex: HttpExchange): Boolean = {
    Option(ex.getRequestHeaders.getFirst("Authorization")).exists { h =>
      h.startsWith("Bearer ") && tokens.contains(h.stripPrefix("Bearer ").trim)
    }
  }

  private def parse(text: String): Option[JsObject] = scala.util.Try(Json.parse(text).as[JsObject]).toOption

  private def org(fqon: String) = all("organizations").find(r => (r.json \ "properties" \ "fqon").asOpt[String] == Some(fqon))
  private def all(kind: String) = store.values.filter(_.kind == kind).toList
  private def kinds = store.values.map(kindOf).toList.distinct
  private def kindOf(r: Resource) = (r.json \ "resource_type").as[String]
  private def kindId(kind: String) = UUID.nameUUIDFromBytes(kind.getBytes("UTF-8")).toString

  private def schema(id: String): Reply = kinds.find(kindId(_) == id) match {
    case None => notFound(id)
    case Some(k) =>
      val props = store.values.filter(kindOf(_) == k).flatMap(r => (r.json \ "properties").asOpt[JsObject].toSeq.flatMap(_.keys))
      (200, Json.obj("id" -> id, "name" -> k, "properties" -> props.toList.distinct.sorted))
  }

  private def orgRequest(method: String, o: Resource, body: => Option[JsObject]): Reply = method match {
    case "GET" => (200, o.json)
    case "DELETE" => remove(o.id)
    case "PUT" => body.map(b => (200, save(o.copy(json = o.json.deepMerge(b))).json)).getOrElse(error(400, "a JSON object body is required"))
    case "POST" => body.flatMap(b => (b \ "name").asOpt[String].map(n => (b, n))) match {
      case None => error(400, "an org needs a JSON body with a name")
      case Some((b, name)) =>
        val fqon = s"${(o.json \ "properties" \ "fqon").as[String]}.${name}"
        val props = (b \ "properties").asOpt[JsObject].getOrElse(Json.obj()) + ("fqon" -> JsString(fqon))
        val id = UUID.randomUUID.toString
        (201, save(Resource(id, "organizations", id, Some(o.id), b ++ Json.obj("id" -> id,
          "resource_type" -> kindNames("organizations"), "properties" -> props))).json)
    }
    case _ => error(405, s"${method} is not supported here")
  }

  /** Follows collection/id pairs below an org; a trailing collection name is a collection request. */
  private def walk(method: String, o: Resource, parent: Resource, steps: List[String], body: => Option[JsObject]): Reply = steps match {
    case List(coll) => collection(method, o, parent, coll, body)
    case coll :: id :: more => store.get(id) match {
      case None => notFound(s"${coll}/${id}")
      case Some(r) if more.isEmpty => method match {
        case "GET" => (200, r.json)
        case "DELETE" => remove(id)
        case _ => error(405, s"${method} is not supported here")
      }
      case Some(r) => walk(method, o, r, more, body)
    }
    case Nil => notFound("")
  }

  private def collection(method: String, o: Resource, parent: Resource, coll: String, body: => Option[JsObject]): Reply = {
    if (!kindNames.contains(coll)) notFound(coll)
    else method match {
      case "GET" =>
        val in = all(coll).filter(r => r.orgId == o.id && (parent.id == o.id || under(r, parent)))
        (200, JsArray(in.map(_.json)))
      case "POST" => body match {
        case None => error(400, "a JSON object body is required")
        case Some(b) =>
          val id = UUID.randomUUID.toString
          val ws = if (coll == "environments" && parent.kind == "workspaces")
            Json.obj("properties" -> ((b \ "properties").asOpt[JsObject].getOrElse(Json.obj()) +
              ("workspace" -> Json.obj("id" -> parent.id, "name" -> (parent.json \ "name").as[JsValue]))))
          else Json.obj()
          val json = Json.obj("resource_type" -> kindNames(coll)) ++ b ++ Json.obj("id" -> id) ++ ws
          (201, save(Resource(id, coll, o.id, Some(parent.id), json)).json)
      }
      case "PUT" => body.flatMap(b => (b \ "id").asOpt[String].flatMap(store.get).map(r => (b, r))) match {
        case None => error(404, "PUT needs a body whose id names a stored resource")
        case Some((b, r)) => (200, save(r.copy(json = Json.obj("resource_type" -> kindOf(r)) ++ b)).json)
      }
      case _ => error(405, s"${method} is not supported here")
    }
  }

  /** An environment's providers include those of its workspace and its org. */
  private def under(r: Resource, parent: Resource): Boolean = {
    r.parent == Some(parent.id) || (r.kind == "providers" && parent.kind == "environments" &&
      (r.parent == Some(parent.orgId) || r.parent == parent.parent))
  }

  private def save(r: Resource): Resource = { store(r.id) = r; r }

  private def remove(id: String): Reply = { store.remove(id); (204, JsNull) }
}

object StandInServer {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9455)
    val username = if (args.length > 1) args(1) else "admin"
    val password = if (args.length > 2) args(2) else "secret"
    val s = new StandInServer(port, username, password).start()
    System.err.println(s"stand-in meta and security server on http://127.0.0.1:${s.boundPort} (user ${username})")
  }
}
