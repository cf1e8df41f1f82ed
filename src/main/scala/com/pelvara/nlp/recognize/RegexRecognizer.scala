/*
 * Subclasses Recognizer, passing its id and pattern strings straight through and adding no
 * behaviour.
 */
package com.pelvara.nlp.recognize

class RegexRecognizer(id: Int, patternStrings: Array[String]) extends Recognizer(id, patternStrings, "") {

}

object RegexRecognizer extends Serializable {

  def apply(id: Int, patternStrings: Array[String]) = new RegexRecognizer(id, patternStrings)

}
