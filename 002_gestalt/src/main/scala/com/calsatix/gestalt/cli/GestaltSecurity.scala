package com.calsatix.gestalt.cli

import play.api.libs.json._

object GestaltSecurity {

  def login(username: String, password: String, security: String): Option[JsValue] = {
    // Posts the password grant as form data to {security}/root/oauth/issue
    val fields = Map(
      "grant_type" -> Seq("password"),
      "username" -> Seq(username),
      "password" -> Seq(password))
    // security is joined as given; a trailing slash produces a double slash.
    val url = s"${security}/root/oauth/issue"
    HttpClient.sendPostForm(url, fields, 150)  
  }
  
}
