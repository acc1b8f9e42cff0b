package com.calsatix.gestalt.stubs
object StandInServer { def main(args: Array[String]): Unit = () }
