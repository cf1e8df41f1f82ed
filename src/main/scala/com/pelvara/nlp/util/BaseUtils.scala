package com.pelvara.nlp.util

import java.io.FileInputStream
import java.util.Properties

object BaseUtils {
  // Loads the properties file; on failure the error is printed and an empty set is returned
  def getProperty(confFile: String): Properties = {
    val prop = new Properties()
    try {
      val confStream = new FileInputStream(confFile)
      try prop.load(confStream) finally confStream.close()
    } catch {
      // Catches every Throwable, so callers never see a missing or unreadable file.
      case t: Throwable => t.printStackTrace()
    }
    prop
  }
}
