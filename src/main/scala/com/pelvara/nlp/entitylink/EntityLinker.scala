/*
 * Links entity mentions to company full names. Each mention is matched against a prefix dictionary
 * to get candidate keys, and all keys are fetched from Redis in one batch. The full names returned
 * are scored against the mention by a character-cost similarity. A mention keeps its own text, the
 * default score and the NER tag when no candidate reaches the minimum score, or when Redis or the
 * dictionary is unavailable. getELJson then renders result triples as one JSON object, and all
 * Redis calls share a single client that reconnectJedis replaces.
 */
package com.pelvara.nlp.entitylink

import com.pelvara.nlp.string.CostSimilarity
import com.pelvara.nlp.trie.{DATrie, DoubleArrayClone, DoubleArrayTrie}
import com.pelvara.nlp.util.BaseUtils
import com.typesafe.scalalogging.LazyLogging
import org.json4s.JObject
import org.json4s.jackson.JsonMethods._
import org.json4s.JsonDSL._
import redis.clients.jedis.Jedis

/**
  * 1. NER识别出来的结果 首先要识别全称(字典树dat使用公司名 + 简称进行构建)
  * 2. 出现简称的时候要扩展成全称,再进行判断是否有全称(优先识别别名)
  * 3. 计算全称的相似度,超过阈值则是当前实体,否则就是新发现实体
  */
class EntityLinker(configFile: String) extends LazyLogging {

  private val prop = BaseUtils.getProperty(configFile)

  val orgKey = prop.getProperty("orgKey", "organization").toUpperCase
  val useNer = prop.getProperty("useNer", "true").toBoolean
  val useAc = prop.getProperty("useAc", "true").toBoolean
  private val companyKeyDict = prop.getProperty("CompanyKeyDict", "source/company_key_dac")

  private val redisPort = prop.getProperty("redisPort", "6379").toInt
  private val redisHost = prop.getProperty("redisHost", "192.168.1.21")
  private val redisOutTime = prop.getProperty("redisOutTime", "15000").toInt
  private val redisCompanyKey = prop.getProperty("redisCompanyKey", "1").toInt

  private val NER_DEFAULT_SCORE = prop.getProperty("nerDefaultScore", "0.8").toDouble
  private val EL_MIN_SCORE = prop.getProperty("elMinScore", "0.7").toDouble

  val TRIRE_TYPE = "_TRIE"
  val NER_TYPE = "_NER"

  private val stringMetric = new CostSimilarity().loadMap(prop.getProperty("SimilarityCharCost", "source/char_cost.utf8"))
  private var jedis: Jedis = if (redisHost.nonEmpty && redisPort > 0) new Jedis(redisHost, redisPort, redisOutTime) else null // redis客户端

  /**
   * The dictionary file's suffix picks the trie implementation; any other suffix leaves the
   * matcher null, so every call to entityLink returns defaults.
   */
  private var companyKeyMatcher: DATrie = if (companyKeyDict.endsWith("dat")) {
    new DoubleArrayTrie()
  } else if (companyKeyDict.endsWith("dac")) {
    new DoubleArrayClone()
  } else {
    null
  }

  // The dictionary is only opened when a Redis client exists, since entityLink falls back to the
  // default score whenever either is missing; a failed open leaves the matcher missing too.
  if (jedis != null && companyKeyMatcher != null && companyKeyDict.nonEmpty) try {
    companyKeyMatcher.open(companyKeyDict)
  } catch {
    case e: Throwable => e.printStackTrace(); companyKeyMatcher = null
  }

  /**
   * Errors from closing the old client are only printed, but a failing connect on the new client
   * propagates to the caller.
   */
  def reconnectJedis(): Jedis = {
    if (jedis != null) try {
      jedis.disconnect()
    } catch {
      case e: Throwable => e.printStackTrace()
    }
    jedis = new Jedis(redisHost, redisPort, redisOutTime)
    jedis.connect()
    jedis
  }

  def getRedisBatch(keys: Array[String], db: Int): Iterator[String] = {
    if (keys.isEmpty) return Iterator.empty
    try {
      jedis.select(db)
      import scala.collection.JavaConversions._
      jedis.mget(keys: _*).iterator()
    } catch {
      // Retries exactly once on a fresh connection; a second failure propagates out of entityLink.
      case e: Throwable =>
        logger.error("connect redis db " + db + " failed, try reconnect.")
        reconnectJedis()
        jedis.select(db)
        import scala.collection.JavaConversions._
        jedis.mget(keys: _*).iterator()
    }
  }

  private def getSimilarity(name1: String, name2: String): Double = {
    // ASCII and full-width parentheses are both stripped before scoring.
    stringMetric.compare(name1.replaceAll("[()\uff08\uff09]", ""), name2.replaceAll("[()\uff08\uff09]", ""))
  }

  def entityLink(entities: Array[String]): Array[(String, (Double, String))] = {
    if (entities == null || entities.isEmpty) return Array.empty
    if (jedis == null || companyKeyMatcher == null) return entities.map((_, (NER_DEFAULT_SCORE, NER_TYPE)))
    val entityWithKeys = entities.map { ent =>
      val candidateKeys = companyKeyMatcher.maxCommonPrefixRetrievalAllStr(ent)
      (ent, candidateKeys)
    }
    // Keys from every mention are flattened so one mget serves the whole batch; duplicate keys
    // collapse in toMap.
    val keys = entityWithKeys.flatMap(_._2)
    // mget answers in key order, with null for absent keys, so zipping pairs each key with its own
    // value.
    val keyWithFullNames = keys.iterator.zip(getRedisBatch(keys, redisCompanyKey))
      .filter(p => p._2 != null && !p._2.isEmpty)
      .map(p => (p._1, p._2.split("[,\t]")))
      .toMap
    entityWithKeys.map { case (ent, candidateKeys) =>
      val candidates = candidateKeys.flatMap(keyWithFullNames.getOrElse(_, Array.empty[String]))
      if (candidates.isEmpty) {
        (ent, (NER_DEFAULT_SCORE, NER_TYPE))
      } else {
        // For example, with candidates scoring 0.65 and 0.82 and a minimum of 0.7, the 0.82 name
        // wins and is returned with (0.82, original mention); if the best were 0.65, the mention
        // falls back to the default.
        val (entC, score) = candidates.map(c => (c, getSimilarity(ent, c))).maxBy(_._2)
        if (score >= EL_MIN_SCORE) (entC, (score, ent)) else (ent, (NER_DEFAULT_SCORE, NER_TYPE))
      }
    }
  }

  /**
   * Each triple (name, score, mention) appends a field named by the name, with the score written
   * as a string.
   */
  def getELJson(result: Iterable[(String, Double, String)], title: String = "entitylink"): String = {
    var listJson = JObject(Nil)
    for (el <- result) {
      val entJson = ("mention" -> el._3) ~ ("score" -> el._2.toString)
      listJson ~= (el._1 -> entJson)
    }
    compact(render(title -> listJson))
  }

}
