/*
 * Holds fixed build metadata as constants and exposes it three ways: as a map, as a JSON-style
 * string built from that map, and as a formatted toString.
 */
package com.calsatix.gestalt.data

case object BuildInfo {
	val name: String = "gestalt-meta-repository"
	val version: String = "0.8.5"
	val scalaVersion: String = "2.11.8"
	val sbtVersion: String = "0.13.8"
	val builtBy: String = "root"
	val gitHash: String = "51bcb60c4201fa7a8cc3febc2e8f0123d4b90777"
	val builtAtString: String = "2018-09-11 00:02:45.677"
	val builtAtMillis: Long = 1536624165677L
	/**
	 * Keys repeat the field names; toJson is built from this map, so an entry added here also
	 * shows up in the JSON.
	 */
	val toMap: Map[String, Any] = Map[String, Any](
		"name" -> name,
		"version" -> version,
		"scalaVersion" -> scalaVersion,
		"sbtVersion" -> sbtVersion,
		"builtBy" -> builtBy,
		"gitHash" -> gitHash,
		"builtAtString" -> builtAtString,
		"builtAtMillis" -> builtAtMillis
	)
	/**
	 * Each value, including the Long builtAtMillis, is wrapped in quotes. With eight entries the
	 * immutable Map is hash-based, so key order need not match declaration order.
	 */
	val toJson: String = toMap.map{i =>
		"\"" + i._1 + "\":\"" + i._2 + "\""
	}.mkString("{", ", ", "}")
	override val toString: String = {
		"name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, builtBy: %s, gitHash: %s, builtAtString: %s, builtAtMillis: %s".format(
			name, version, scalaVersion, sbtVersion, builtBy, gitHash, builtAtString, builtAtMillis
		)
	}
}
