/*
 * Sends blocking JSON HTTP requests over one Play WS client and actor system shared by every call.
 * Each send method builds a request with an Accept: application/json header and a per-request
 * timeout. All but the form post also add a bearer token. Each then blocks with Await for the same
 * number of seconds. A 2xx status yields the parsed JSON body, or None for delete; any other
 * status throws GestaltCliException with the status and reason. The mutable verbose flag, shared
 * by all callers, echoes URLs and payloads to standard error.
 */
package com.calsatix.gestalt.cli

object HttpClient {
  
	import scala.concurrent.Await
	import scala.concurrent.duration._
	import play.api.libs.json._
	import play.api.libs.ws.ahc.AhcWSClient
  import akka.actor.ActorSystem
  import akka.stream.ActorMaterializer
  
  // The WS client needs an implicit actor system and materializer; both are created once, when the
  // object is first used.
  implicit val system = ActorSystem()
  implicit val materializer = ActorMaterializer()
  import org.asynchttpclient.DefaultAsyncHttpClientConfig
  
  // Retries are off, so a failed request is sent only once; zero shutdown quiet period and timeout
  // let the client close without waiting.
  val config = new DefaultAsyncHttpClientConfig.Builder()
  .setMaxRequestRetry(0)
  .setShutdownQuietPeriod(0)  
  .setShutdownTimeout(0)
  .build()  
  val ws: AhcWSClient = new AhcWSClient(config)
  
  // Global switch read by every send method; when true, each logs its URL and payload or form
  // before sending.
  var verbose = false
  
  @throws(classOf[GestaltCliException])
  def sendGet(url: String, 
          bearer: String, 
          queryparams: Map[String,String], 
          timeout: Int): Option[JsValue] = {
    
    // Only these two keys of queryparams are sent, and each defaults to the string "false"; for
    // example, Map("expand" -> "true") sends expand=true&transform=false.
    val expand = queryparams.getOrElse("expand", "false")
    val transform = queryparams.getOrElse("transform", "false")
    
    if (verbose) System.err.println(s"sendGet - url: ${url}")
    
    val response = {
  		val reqf = ws.url(url).withHeaders(("Authorization" -> s"Bearer ${bearer}"),("Accept" -> "application/json"))
  		.withRequestTimeout(timeout.seconds)
  		.withQueryString(("expand", expand))
  		.withQueryString(("transform", transform))
  		.get
  		
  		// The wait uses the same seconds as the request timeout; if no response arrives in time,
  		// Await.result throws instead of returning.
  		Await.result(reqf, timeout seconds)
    }
    
  	response.status match {
  		case s if (200 until 300).contains(s) => {
  		  // The status line goes to standard error even when verbose is off.
  		  System.err.println(s"${response.status} - ${response.statusText}")
  			Some(response.json)
  		}
  		case _ => {
        throw new GestaltCliException(s"Error - HTTP ${response.status} - ${response.statusText}")
      }
  	}
  }
  
  def sendPost(url: String, 
						payload: Option[JsValue],
						bearer: String,
						timeout: Int): Option[JsValue] = {
    
    // A missing payload fails before any request, with a plain Exception rather than
    // GestaltCliException.
    if (payload == None) throw new Exception("No file found")
    
    if (verbose) System.err.println(s"sendPost - url: ${url}\npayload: ${Json.prettyPrint(payload.get)}\n")
    
    val response = {
      val reqf = ws.url(url).withHeaders(("Authorization" -> s"Bearer ${bearer}"),("Accept" -> "application/json"))
      .withRequestTimeout(timeout.seconds)
      .withQueryString(("expand", "true"))
      .post(payload.get)
  		Await.result(reqf, timeout seconds)
    }

  	response.status match {
  		case s if (200 until 300).contains(s) => {
  		  System.err.println(s"${response.status} - ${response.statusText}")
  			Some(response.json)
  		}
  		case _ => {
        throw new GestaltCliException(s"Error - HTTP ${response.status} - ${response.statusText}")
      }
  	}  
  }
  
  
 
  // Sends no Authorization header, and on success prints nothing before returning the JSON body.
  def sendPostForm(url: String, 
    formdata: Map[String, Seq[String]],
    timeout: Int): Option[JsValue] = {
    
    if (verbose) System.err.println(s"sendPostForm - url: ${url}\nform: ${formdata}\n")
    
    val response = {
      val reqf = ws.url(url).withHeaders(("Accept" -> "application/json"))
      .withRequestTimeout(timeout.seconds)
      .post(formdata)
      Await.result(reqf, timeout seconds)
    }    
    response.status match {
      case s if (200 until 300).contains(s) => Some(response.json)
      case _ => {
              throw new GestaltCliException(s"Error - HTTP ${response.status} - ${response.statusText}")
            }
    }    
  }
  
  
  def sendPut(url: String, 
						payload: Option[JsValue],
						bearer: String,
						timeout: Int): Option[JsValue] = {
    
    // Same check as sendPost: no payload means an Exception and no request.
    if (payload == None) throw new Exception("No file found")
    
    if (verbose) System.err.println(s"sendPut - url: ${url}\npayload: ${Json.prettyPrint(payload.get)}\n")
    
    val response = {
      val reqf = ws.url(url).withHeaders(("Authorization" -> s"Bearer ${bearer}"),("Accept" -> "application/json"))
      .withRequestTimeout(timeout.seconds)
      .withQueryString(("expand", "true"))
      .put(payload.get)
  		Await.result(reqf, timeout seconds)
    }

  	response.status match {
  		case s if (200 until 300).contains(s) => {
  		  System.err.println(s"${response.status} - ${response.statusText}")
  			Some(response.json)
  		}
  		case _ => {
        throw new GestaltCliException(s"Error - HTTP ${response.status} - ${response.statusText}")
      }
  	}  
  }
  
  def sendDelete(url: String, bearer: String, timeout: Int): Option[JsValue] = {
    
    if (verbose) System.err.println(s"sendDelete - url: ${url}")

    val response = {
      val reqf = ws.url(url).withHeaders(("Authorization" -> s"Bearer ${bearer}"),("Accept" -> "application/json"))
      .withRequestTimeout(timeout.seconds)
      .withQueryString(("force", "true"))
      .delete
  		Await.result(reqf, timeout seconds)
    }

  	response.status match {
  		case s if (200 until 300).contains(s) => {
  		  System.err.println(s"${response.status} - deleted.")
  			// A successful delete returns None; the response body is never read.
  			None
  		}
  		case _ => {
        throw new GestaltCliException(s"Error - HTTP ${response.status} - ${response.statusText}")
      }
  	}
  }  
  
}
