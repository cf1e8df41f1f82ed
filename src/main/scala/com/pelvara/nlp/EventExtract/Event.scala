package com.pelvara.nlp.EventExtract

import java.util.regex.Pattern

import com.pelvara.nlp.trie.DoubleArrayTrie

import scala.collection.mutable
import scala.io.Source

class Event(val name: String,
            val triggerKeys: Array[String],
            val attributes: Array[Attribute],
            val property: Map[String, String] = Map.empty[String, String]) extends Serializable {
  private val regPrefix = "reg:"
  var regTriggers: Array[Pattern] = triggerKeys.filter(_.toLowerCase().startsWith(regPrefix))
    .map(line => Pattern.compile(line.substring(regPrefix.length).trim))
  var keyTriggers = triggerKeys.filter(key => !key.toLowerCase().startsWith(regPrefix) && !key.equals("*"))
    .map(_.split(",").toSet)
  val keyTrie = new DoubleArrayTrie()
  keyTrie.build(keyTriggers.flatMap(_.toIterator).sorted)
  val removeDuplicate: Boolean = if (property == null) false else property.getOrElse("removeduplicate", "false").toBoolean
  private val nerTags: Set[String] = {
    val ners = mutable.HashSet[String]()
    attributes.foreach(ners ++= _.getNerTags)
    ners.toSet
  }

  def getNerTags: Set[String] = nerTags

  def needNer: Boolean = nerTags.nonEmpty

  def trigger(sentence: String): Boolean = {
    if (sentence == null || sentence.isEmpty) return false
    if (keyTriggers.nonEmpty) {
      val keys = keyTrie.maxCommonPrefixRetrievalAllStr(sentence).toSet
      // a key trigger fires only when all of its comma-separated keys occur in the sentence
      if (keyTriggers.exists(set => set.intersect(keys).size == set.size)) return true
    }
    if (regTriggers.exists(reg => reg.matcher(sentence).find())) return true
    if (keyTriggers.isEmpty && regTriggers.isEmpty) return true
    false
  }

  def extract(sentence: String): Array[(Attribute, Array[String])] = {
    if (sentence == null || sentence.isEmpty) return Array.empty[(Attribute, Array[String])]
    attributes.map(attr => (attr, attr.extract(sentence, removeDuplicate))).filter(_._2.length > 0)
  }

  def triggerAndExract(sentence: String): Option[Array[(Attribute, Array[String])]] = {
    if (!trigger(sentence)) return None
    Some(extract(sentence))
  }
}

object Event {
  val eventNamePrefix = "event"
  val eventKeyPrefix = "trigger"
  val eventAttrPrefix = "attribute"
  val attributeMatch = "matchone"
  val regPrefix = "reg"
  // "key: value" or "key = value", where the key has no ASCII punctuation, digits or control characters
  private val kvMatcher = Pattern.compile("^([^\u0000-/:-@\\[-`{-~]+)\\s*[:=]\\s*(.*)$").matcher("")
  // variable definition: "$name = value"
  private val valueDefineMatch = Pattern.compile("^\\$([A-Za-z0-9_]+)\\s*[=]\\s*(.*)$").matcher("")
  // variable reference: "${name}"
  private val valueReplaceMatch = Pattern.compile("(\\$\\{[A-Za-z0-9_]+})").matcher("")

  private def getKV(line: String): (String, String) = {
    kvMatcher.reset(line)
    if (kvMatcher.find()) {
      (kvMatcher.group(1).toLowerCase, kvMatcher.group(2))
    } else {
      ("", "")
    }
  }

  def load(eventFile: String): Map[String, Event] = {
    val events = mutable.HashMap[String, Event]()

    var eventName = ""
    val attributes = mutable.ArrayBuffer[Attribute]()
    val triggerKeys = mutable.ArrayBuffer[String]()
    val property: mutable.Map[String, String] = mutable.HashMap[String, String]()
    val source = Source.fromFile(eventFile)
    val lines = try source.getLines().map(_.trim).filter(line => !line.isEmpty && !line.startsWith("#")).toArray finally source.close()
    val kvs = lines.map(getKV)
    var i = 0
    while (i < lines.length) {
      val (k, v) = kvs(i)
      i += 1
      k match {
        case `eventNamePrefix` =>
          if (eventName.nonEmpty && (attributes.nonEmpty || triggerKeys.nonEmpty))
            events += eventName -> new Event(eventName, triggerKeys.toArray, attributes.toArray, property.toMap)
          triggerKeys.clear()
          attributes.clear()
          property.clear()
          eventName = v
        case `eventKeyPrefix` =>
          if (v.nonEmpty)
            triggerKeys += v
          i = readTriggers(i, kvs, lines, triggerKeys)
        case `eventAttrPrefix` =>
          val attrName = v
          val (n, attrs, matchOne) = readAttributes(i, kvs, lines)
          i = n
          attributes += new Attribute(attrName, attrs, matchOne)
        case "" =>
        case _ => property += k -> v
      }
    }

    if (eventName.nonEmpty && (attributes.nonEmpty || triggerKeys.nonEmpty))
      events += eventName -> new Event(eventName, triggerKeys.toArray, attributes.toArray, property.toMap)
    events.toMap
  }

  private def readAttributes(start: Int, kvs: Array[(String, String)], lines: Array[String]): (Int, Array[String], Boolean) = {
    val attrs = mutable.ArrayBuffer[String]()
    var matchOne = true
    var i = start

    var done = false
    val values = mutable.HashMap[String, String]()
    while (i < lines.length && !done) {
      if (kvs(i)._1 == attributeMatch) {
        try {
          matchOne = kvs(i)._2.toBoolean
        } catch {
          case _: Throwable =>
        }
        i += 1

      }
      else if (kvs(i)._1 == eventNamePrefix || kvs(i)._1 == eventAttrPrefix) {
        done = true
      } else {
        val l = getLineValue(lines(i), values)
        if (l.nonEmpty)
          attrs += l
        i += 1
      }
    }

    (i, attrs.toArray, matchOne)
  }

  private def getLineValue(line: String, values: mutable.HashMap[String, String]): String = {
    valueDefineMatch.reset(line)
    if (valueDefineMatch.matches()) {
      val (k, v) = (valueDefineMatch.group(1), valueDefineMatch.group(2))
      values += k -> getReplaceLineValue(v, values)
      return ""
    } else {
      getReplaceLineValue(line, values)
    }
  }

  private def getReplaceLineValue(line: String, values: mutable.HashMap[String, String]): String = {
    valueReplaceMatch.reset(line)
    var i = 0
    val sb = new StringBuilder
    while (valueReplaceMatch.find()) {
      val vName = valueReplaceMatch.group(1).substring(2, valueReplaceMatch.group(1).length - 1)
      values.get(vName) match {
        case None =>
        case Some(x) =>
          if (i < valueReplaceMatch.start(1)) {
            sb.append(line.substring(i, valueReplaceMatch.start(1)))
          }
          i = valueReplaceMatch.end(1)
          sb.append(x)
      }
    }
    if (i < line.length)
      sb.append(line.substring(i))
    sb.toString()
  }

  private def readTriggers(start: Int, kvs: Array[(String, String)], lines: Array[String], triggerKeys: mutable.ArrayBuffer[String]): Int = {
    var i = start
    var done = false
    while (i < lines.length && !done) {
      if (kvs(i)._1 == eventNamePrefix || kvs(i)._1 == eventAttrPrefix)
        done = true
      else {
        triggerKeys += lines(i)
        i += 1
      }
    }
    i
  }

}
