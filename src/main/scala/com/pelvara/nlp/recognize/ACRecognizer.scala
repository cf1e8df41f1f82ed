/*
 * Defines a recognizer that hands its id, config file and encoding to Recognizer with an empty
 * string array; apply builds one.
 */
package com.pelvara.nlp.recognize

/**
  * 以AC自动机作为词典识别引擎，完成类别标注
  */
class ACRecognizer (id:Int,
                    confFile: String,
                    enc:String="UTF8")
  extends Recognizer(id, Array.empty[String], confFile, enc) {
}

object ACRecognizer extends Serializable {
  def apply(id:Int,
            confFile: String,
            enc:String="UTF8"): ACRecognizer = new ACRecognizer(id, confFile, enc)
}
