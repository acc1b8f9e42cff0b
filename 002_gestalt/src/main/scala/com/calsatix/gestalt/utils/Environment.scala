package com.calsatix.gestalt.utils

/**
 * Sets variables in this process's own environment, so that System.getenv sees them. The JDK keeps
 * that environment in an unmodifiable map; its backing map is reached by reflection, which needs
 * java.util opened to this code (the CLI's jar manifest does: Add-Opens java.base/java.util).
 * An empty value unsets its variable, so that getenv returns null for it again.
 */
object Environment {

  def setEnvironment(vars: Map[String,String]): Unit = {
    val env = System.getenv()
    val field = env.getClass.getDeclaredField("m")
    field.setAccessible(true)
    val backing = field.get(env).asInstanceOf[java.util.Map[String,String]]
    vars foreach { case (k, "") => backing.remove(k) case (k, v) => backing.put(k, v) }
  }
}
