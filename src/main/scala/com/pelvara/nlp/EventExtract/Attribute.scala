/*
 * Rewrites each regex's %tag% placeholders to match numbered tags such as %per_3%, then uses the
 * compiled patterns to pull matched text or capture groups out of a string. The constructor
 * rewrites the patterns and collects the tag names, and extract runs every matcher in order.
 */
package com.pelvara.nlp.EventExtract

import java.util.regex.Pattern
import scala.collection.mutable.{ArrayBuffer, HashSet => MHSet}

class Attribute(val name:String, val regs:Array[String], val matchOne:Boolean = true) extends Serializable {
  /**
   * This must be initialised before fixedRegs, because fixReg adds tags to it during construction,
   * and needNer reads it afterwards.
   */
  private val nerTags = new MHSet[String]()
  val fixedRegs: Array[String] = regs.map(fixReg)
  // Matchers are not serializable, so they are made again after deserialization.
  @transient private lazy val matches = fixedRegs.map(reg => Pattern.compile(reg).matcher(""))
  val needNer: Boolean = nerTags.nonEmpty

  // Rewrites each %tag% placeholder into %tag_<n>% and records the lower-cased tag
  private def fixReg(reg: String): String = {
    val m = Pattern.compile("%([a-zA-Z_]+)%").matcher(reg)
    var i = 0
    val sb = new StringBuilder
    while (m.find()){
      val t = m.group(1).toLowerCase
      nerTags += t
      // For example, "%PER% left" becomes "%per_[0-9]+% left", and "per" is recorded.
      sb.append(reg.substring(i, m.start())).append("%").append(t).append("_[0-9]+%")
      i = m.end()
    }
    sb.append(reg.substring(i))
    sb.toString()
  }

  def getNerTags = nerTags.toSet
  def extract(str:String, removeDuplicate:Boolean = false): Array[String] ={
    if (str == null || str.isEmpty) {
      return Array.empty
    }
    val result = new ArrayBuffer[String]()
    val set = if (removeDuplicate) new MHSet[String]() else null
    for (m <- matches) {
      m.reset(str)
      while (m.find()) {
        // Without capture groups the whole match is kept; otherwise only groups 1..n are kept.
        if (m.groupCount() == 0) {
          if (removeDuplicate) {
            if (!set.contains(m.group())) {
              result += m.group()
              set += m.group()
            }
          } else {
            result += m.group()
          }
        } else {
          for (i <- 1 to m.groupCount()) {
            if (removeDuplicate) {
              if (!set.contains(m.group(i))) {
                result += m.group(i)
                set += m.group(i)
              }
            } else {
              result += m.group(i)
            }
          }
        }
        // Returns after the first successful find, so one match of one pattern decides the result.
        if (matchOne) {
          return result.toArray
        }
      }
    }

    result.toArray
  }
}
