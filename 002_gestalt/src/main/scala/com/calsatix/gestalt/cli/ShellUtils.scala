/*
 * Wraps strings in ANSI terminal color escapes through small case classes that share one abstract
 * base, and builds a dark-gray ASCII banner once, when the object is first used. Each color class
 * picks its code from AnsiCode. The escape text is made only when toString runs, so a wrapper
 * passed to print or string interpolation shows colored.
 */
package com.calsatix.gestalt.cli

object ShellUtils {
  
  /**
   * colorize writes ESC[code m, then the text, then ESC[0m, which resets every attribute. With
   * nested wrappers, the inner reset removes the outer color for any text after it.
   */
  abstract class ansi(text: String) { 
    val code: String
    def colorize(code: String) = s"\u001b[${code}m${text}\u001b[0m"
    override def toString = colorize(code) 
  }
  case class red(text: String) extends ansi(text) { override val code = AnsiCode.Red }
  case class blue(text: String) extends ansi(text) { override val code = AnsiCode.Blue }
  case class green(text: String) extends ansi(text) { override val code = AnsiCode.Green }
  case class cyan(text: String) extends ansi(text) { override val code = AnsiCode.Cyan }
  case class lightgray(text: String) extends ansi(text) { override val code = AnsiCode.LightGray }
  case class darkgray(text: String) extends ansi(text) { override val code = AnsiCode.DarkGray }
  case class purple(text: String) extends ansi(text) { override val code = AnsiCode.Purple }
  case class orange(text: String) extends ansi(text) { override val code = AnsiCode.Orange }
  case class yellow(text: String) extends ansi(text) { override val code = AnsiCode.Yellow }
  case class white(text: String) extends ansi(text) { override val code = AnsiCode.White }
  /**
   * toString forces the escape sequence here, so banner holds a plain String, not a wrapper.
   */
  val banner: String = darkgray("""
      ::::::::  :::::::::: :::::::: ::::::::::: :::     :::    ::::::::::: 
    :+:    :+: :+:       :+:    :+:    :+:   :+: :+:   :+:        :+:      
   +:+        +:+       +:+           +:+  +:+   +:+  +:+        +:+       
  :#:        +#++:++#  +#++:++#++    +#+ +#++:++#++: +#+        +#+        
 +#+   +#+# +#+              +#+    +#+ +#+     +#+ +#+        +#+         
#+#    #+# #+#       #+#    #+#    #+# #+#     #+# #+#        #+#          
########  ########## ########     ### ###     ### ########## ###             
""").toString()
  
  /**
   * Each value is the parameter part of an SGR sequence: a "0;" prefix resets first and "1;"
   * selects bold or bright, so "1;30" gives bright black.
   */
  object AnsiCode {
    val Black      = "0;30"
    val Blue       = "0;34"
    val Green      = "0;32"
    val Cyan       = "0;36"
    val Red        = "0;31"
    val Purple     = "0;35"
    val Orange     = "0;33"
    val LightGray  = "0;37"
    val DarkGray   = "1;30"
    val LightBlue  = "1;34"
    val LightGreen = "1;32"
    val LightCyan  = "1;36"
    val LightRed   = "1;31"
    val LightPurple = "1;35"
    val Yellow     = "1;33"
    val White      = "1;37"
    val None       = "0"
  }
  
  // Prints a "Connecting" animation one character at a time, then clears the line
  def prog = {
    val g = "01100111 01100101 01110011 01110100 01100001 01101100 01110100"
    print("Connecting: ")
    // Each character, spaces included, gets its own wrapper, so each carries its own color and
    // reset.
    for(i <- 0 to g.size - 1) {
      print(darkgray(g(i).toString))
      // Blocks the calling thread; over 62 passes this is about 2.2 s.
      Thread.sleep(35)  
    }
    // ESC[2K blanks the current line without moving the cursor, and the newline then moves below
    // it.
    print("\u001b[2K\n")
  }
  
  def login(meta: String, username: String, password: String) = {
    
  }
    
}
