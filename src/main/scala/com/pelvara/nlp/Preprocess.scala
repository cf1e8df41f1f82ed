/*
 * Builds and caches a text preprocessor that runs configured recognizers over a sentence and turns
 * their matches into per-character pre-tags. getInstance caches one initialized instance per
 * canonical config path. init resolves the Recognizer list to regex, AC or custom recognizers,
 * then may merge extra item types from a second properties file through getConfigRecognizer.
 * recognize collects items from every recognizer plus punctuation runs and keeps only items whose
 * end characters are still untagged, so earlier items win overlaps. The companion object turns tag
 * arrays back into segments, entity pairs and a JSON entity list.
 */
package com.pelvara.nlp

import java.io.{File, FileInputStream, InputStreamReader}
import java.util.Properties

import com.pelvara.nlp.recognize.{Item, Recognizer}
import com.pelvara.nlp.string.ChineseStringUtil
import org.json4s.JsonAST.JObject
import org.json4s.jackson.JsonMethods._
import org.json4s.JsonDSL._

import scala.collection.mutable
import scala.collection.mutable.{ArrayBuffer, HashMap, HashSet}

/**
  * 预处理类，从配置文件初始化Preprocess类，初始化预处理器（识别器）。
  */
class Preprocess private[nlp](private val confFile: String) extends Serializable {
  import Preprocess._

  /**
   * Stays null until init runs; recognize returns two empty arrays while it is null.
   */
  private var recognizers: Array[Recognizer] = null

  // 加载配置文件
  def getConfMap(confFile:String): HashMap[String, String] = {
    val prop = new Properties()
    val tagMap = new HashMap[String, String]()
    try {
      val confReader = new InputStreamReader(new FileInputStream(confFile), "UTF-8")
      try prop.load(confReader) finally confReader.close()
      val it = prop.stringPropertyNames().iterator()
      while (it.hasNext) {
        val key = it.next()
        tagMap.put(key, prop.getProperty(key))
      }
    } catch {
      // Any failure while opening or reading is swallowed, so a missing or broken file yields an
      // empty or partial map and therefore no extra items.
      case e:Exception => {

      }
    }
    return tagMap
  }

  /**
   * Groups keys by the text before their first underscore, e.g. phone_name, phone_posTag and
   * phone_regex2 all describe item phone; each pair's flag is true when the item type was newly
   * registered.
   */
  def getConfigRecognizer(conFile:String): Array[(Recognizer, Boolean)] = {
    val objArrayBuffer = new ArrayBuffer[(Recognizer, Boolean)]()
    val regexMap = this.getConfMap(conFile)
    val keys = regexMap.keySet
    val itemSet = new HashSet[String]()
    keys.foreach(k=>{
      if(k.length>0){
        itemSet.+=(k.split("_")(0))
      }
    })
    itemSet.foreach(it=>{
      val itemNameKey = it + "_name"
      val acFileKey = it + "_acFile"
      val posTagKey = it + "_posTag"
      val regexKey = it + "_regex"
      val itemName = if(keys.contains(itemNameKey)){regexMap(itemNameKey).toUpperCase}else{""}
      // The AC file is used only if the configured path exists; otherwise it is treated as absent.
      val acFile = if(keys.contains(acFileKey) && (new File(regexMap(acFileKey)).exists())){regexMap(acFileKey)}else{""}
      val posTag = if(keys.contains(posTagKey)){regexMap(posTagKey).toUpperCase()}else{Item.String_Invalid}
      val regBuffer = new ArrayBuffer[String]
      keys.foreach(k=>{
        // Every key starting with this item's regex key is collected, so x_regex, x_regex2 and so on
        // all feed one recognizer.
        if(k.startsWith(regexKey)){
          regBuffer.+=(regexMap(k))
        }
      })
      println("item: " + it + ", name: " + itemName + ", acfile: " + acFile)
      // A recognizer is built only when the item has a name and at least one source, an existing
      // AC file or a regex.
      if(itemName.isEmpty ==false && (acFile.isEmpty == false || regBuffer.isEmpty == false)){
        val itemNums = Item.getItemNums
        val idOrNum = Item.registerOrUpdateItemType(itemName,posTag)
        // A new type takes the item count from before the call as its id; anything else is the id
        // of an existing type to replace.
        if(idOrNum == itemNums){
          //register new
          val rec = Recognizer.customRecognizer(idOrNum,regBuffer.toArray,acFile)
          objArrayBuffer.+=((rec,true))
        }else{
          //update old
          val rec = new Recognizer(idOrNum,regBuffer.toArray,acFile)
          objArrayBuffer.+=((rec,false))
        }
      }
    })
    return objArrayBuffer.toArray
  }

  /**
   * Unlike getConfMap, a missing config file makes this throw, because the stream is opened
   * outside any try.
   */
  def init(): this.type = {
    val prop = new Properties()
    val confStream = new FileInputStream(confFile)
    try prop.load(confStream) finally confStream.close()

    // Names are lowercased and deduplicated through a Set, so recognizers run in set iteration
    // order rather than config order, which matters because earlier items win overlaps in
    // recognize.
    val recSet = prop.getProperty("Recognizer", "").toLowerCase.split(",").toSet
    val recBuff = new ArrayBuffer[Recognizer]()
    recSet.foreach {
      // Empty names, from an absent property or stray commas, are skipped.
      case name if name.isEmpty => null
      case name =>
        if (Recognizer.regexRecognizers.contains(name)) {
          val rec = Recognizer.regexRecognizers.get(name).get
          recBuff.+=(rec)
        }
        else if (Recognizer.acRecognizerItems.contains(name)) {
          // AC and custom recognizers read their file path from the key name plus File; a None
          // result drops the recognizer without error.
          val file = prop.getProperty(name + "File", "")

          val acRecognizer = Recognizer.getAcRecognizer(name, file)
          acRecognizer match {
            case Some(rec) => recBuff += rec
            case None => null
          }
        } else {
          val file = prop.getProperty(name + "File", "")
          val customRecognizer = Recognizer.getCustomRecognizer(name, file)
          customRecognizer match {
            case Some(rec) => recBuff += rec
            case None => null
          }
        }
    }

    // 添加额外的items
    val extraItemsFile = prop.getProperty("ExtraItems", "")
    if(extraItemsFile.isEmpty){
      recognizers = recBuff.toArray
    }else {
      //将已有的items放到hashmap中
      val indexMap = new mutable.HashMap[Int,Int]()
      for(index <- 0 until recBuff.length){
        indexMap.+=((recBuff(index).id,index))
      }
      val recArray = this.getConfigRecognizer(extraItemsFile)
      recArray.foreach(r=>{
        if(r._2==true){
          recBuff.+=(r._1)
        }else{
          Recognizer.updateRecognizer(r._1.id,r._1)
          // An updated type that no recognizer from the Recognizer list holds is added.
          indexMap.get(r._1.id) match {
            case Some(index) => recBuff(index) = r._1
            case None => recBuff += r._1
          }
        }
      })
      recognizers = recBuff.toArray
    }
    this
  }

  /**
   * Maps each character through ChineseStringUtil.normalize; any result at or below a space, such
   * as tabs and newlines, becomes replaceBlank.
   */
  def normalize(sentence: String): String = {
    if (sentence == null || sentence.isEmpty) {
      return ""
    }

    val sent = new StringBuilder()
    for (c <- sentence) {
      val tc = ChineseStringUtil.normalize(c)
      if (tc <= ' ')
        sent.append(replaceBlank)
      else
        sent.append(tc)
    }

    sent.toString()
  }

  /** append PUNCTUATION items, each closed at the next non-punctuation character
    *
    */

  def punctuationRecognizer(str: String, items: ArrayBuffer[Item]): Unit = {
    // Consecutive punctuation characters form one item covering [start, end); for "a,,b" one item
    // spans 1 to 3, and a run reaching the end is closed after the loop.
    if (str == null || str.isEmpty)
      return

    var start: Int = -1
    for (i <- 0 until str.length) {
      if (!ChineseStringUtil.isPunctuation(str.charAt(i))) {
        if (start >= 0) {
          items += new Item(start, i, Item.PUNCTUATION)
        }
        start = -1
      } else if (start < 0) {
        start = i
      }
    }
    if (start >= 0) {
      items += new Item(start, str.length, Item.PUNCTUATION)
    }
  }

  /** recognize the sentence, return (preTags, items)
    *
    */

  def recognize(sentence: String, t: Int = Type_Ner):(Array[String], Array[Item]) = {
    if (sentence == null || recognizers == null) {
      return (Array[String](), Array[Item]())
    }

    val orgItems = new ArrayBuffer[Item]()
    recognizers.foreach(_.recognize(sentence, orgItems))
    // Punctuation items are appended after all recognizer items, so they lose any overlap with
    // them.
    punctuationRecognizer(sentence, orgItems)

    // Only an item's first and last positions are checked against earlier tags; an accepted item
    // writes its labels into preTags, blocking later items that start or end inside it.
    val preTags: Array[String] = Array.fill[String](sentence.length)(Item.String_Invalid)
    val items = orgItems.toArray.filter(item => {
      if (Item.String_Invalid == preTags(item.start) && Item.String_Invalid == preTags(item.end - 1)) {
        // A t other than the three Type constants throws a MatchError.
        t match {
          case Preprocess.Type_Seg => item.getSegLabels(preTags)
          case Preprocess.Type_Pos => item.getPosTagLabels(preTags)
          case Preprocess.Type_Ner => item.getNerLabels(preTags)
        }
        true
      } else
        false
    })

    (preTags, items)
  }
}

object Preprocess extends Serializable {

  val Type_Seg: Int = 0
  val Type_Pos: Int = 1
  val Type_Ner: Int = 2

  val replaceBlank = '□' // \u25a1

  private val InvalidNerTags = Set[String]("O", "#", "PUNCTUATION")

  /**
   * Instances keyed by canonical config path; clear empties it so the next getInstance reads its
   * file again.
   */
  private val _insts = new HashMap[String, Preprocess]()

  def clear(): Unit = _insts.clear()

  def main(args:Array[String]): Unit ={
    // Builds an instance without init and only loads the extra items file.
    val p = new Preprocess("")
    p.getConfigRecognizer("conf/recognizer/items.properties")
  }

  /** init with configuration file
    *
    */
  def getInstance(configFile: String): Preprocess = {
    // Canonicalizing lets different spellings of one path share a single cached instance.
    val filename = new File(configFile).getCanonicalPath
    _insts.get(filename) match {
      case Some(inst) => inst
      case None =>
        val inst = new Preprocess(filename).init()
        _insts += (filename -> inst)
        inst
    }
  }

  /** convert named entity recognition tags to segments
    *
    */

  def getSegments(sent: String, tags: Array[String]): Array[String] = {
    // Each character joins the current segment, which closes at a tag starting with WordSeg_S or
    // WordSeg_E; a leftover segment is flushed at the end. sent must be at least as long as tags.
    val buf = new StringBuilder()
    val res = new ArrayBuffer[String]()
    for (i <- tags.indices) {
      buf.append(sent.charAt(i))

      if (tags(i).startsWith(Common.WordSeg_S) || tags(i).startsWith(Common.WordSeg_E)) {
        res += buf.toString()
        buf.clear()
      }
    }

    if (buf.nonEmpty) {
      res += buf.toString()
    }
    res.toArray
  }

  /**
   * Runs of Entity_Other characters become one pair; other characters build an entity whose type
   * drops the first two tag characters, so B_LOC gives LOC, and the entity closes on an S or E
   * tag.
   */
  def getEntityTypes(sent: String, tags: Array[String]): Array[(String, String)] = {
    val len = math.min(tags.length, sent.length)
    val buf = new StringBuilder()
    val res = new ArrayBuffer[(String, String)]()

    var tag = ""
    var i = 0
    while (i < len) {
      if (Common.Entity_Other == tags(i).toUpperCase) {
        // Flushes a pending entity with the last type seen before the Other run starts.
        if (buf.length > 0) {
          res += (buf.toString() -> tag)
          buf.clear()
        }

        val o_start = i
        while (i < len && Common.Entity_Other == tags(i).toUpperCase) {
          i += 1
        }
        res += (sent.substring(o_start, i) -> Common.Entity_Other)
      }

      if (i < len) {
        buf.append(sent.charAt(i))
        tag = if (tags(i).length < 2) tags(i).toUpperCase else tags(i).substring(2).toUpperCase

        if (tags(i).startsWith(Common.WordSeg_S) || tags(i).startsWith(Common.WordSeg_E)) {
          res += (buf.toString() -> tag)
          buf.clear()
        }
        i += 1
      }
    }

    if (buf.isEmpty) {
      return res.toArray
    }

    // A trailing entity takes its type from the last tag, not uppercased here unlike inside the
    // loop.
    if (tags(len - 1).length < 2) {
      res += (buf.toString() -> tags(len - 1))
    } else {
      res += (buf.toString() -> tags(len - 1).substring(2))
    }
    res.toArray
  }

  /**
   * Overwrites the model tags with preTags over an in-range item when both of its ends are tagged
   * Other, or when they are B_DIGIT and E_DIGIT; tags is changed in place and returned.
   */
  def nerPostProcess(items: Array[Item], tags: Array[String], preTags: Array[String]): Array[String] = {
    items.foreach(item => {
      if (item.start < tags.length && item.end - 1 < tags.length) {
        if (Common.Entity_Other == tags(item.start).toUpperCase &&
          Common.Entity_Other == tags(item.end - 1).toUpperCase) {
          for (i <- item.start until item.end) {
            tags(i) = preTags(i)
          }
        } else if ("B_DIGIT" == tags(item.start).toUpperCase && "E_DIGIT" == tags(item.end - 1).toUpperCase) {
          for (i <- item.start until item.end) {
            tags(i) = preTags(i)
          }
        }
      }
    })
    tags
  }

  /**
   * Groups words by type, dropping O, # and PUNCTUATION case-insensitively and deduplicating
   * words, giving e.g. {"ner_list":{"PER":["a","b"]}}; key and word order follow hash iteration.
   */
  def decodeEntityList(entities: Array[(String, String)], title: String = "ner_list"): String = {
    val res = new HashMap[String, HashSet[String]]

    // remove keys: O, #, PUNCTUATION
    entities.filter(x => {
      !InvalidNerTags.contains(x._2.toUpperCase)
    }).foreach { case (w, t) =>
      res.get(t) match {
        case Some(words) => words += w
        case None =>
          val words = new HashSet[String]
          words += w
          res += (t -> words)
      }
    }

    var listJson = JObject(Nil)
    res.foreach { case (k, v) =>
      listJson ~= (k -> v)
    }

    compact(render(title -> listJson))
  }
}
