package com.pelvara.nlp.recognize

import com.pelvara.nlp.recognize.Item._

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.HashMap;

/**
  * Item标签记录
  *
  * @param start 起始位置
  * @param end   终止位置，不包括此位置
  */
class Item(val start: Int, val end: Int, val id: Int) {
  /**
   * end is exclusive, so Item(2, 5, id) spans positions 2, 3 and 4 and has length 3.
   */
  val length: Int = end - start

  def getSegLabels(labels: Array[String]) = {
    // An empty or inverted span leaves labels untouched. Otherwise the span's indices must lie
    // within labels.
    if (length < 1) {}
    else if (length == 1) labels(start) = "S"
    else {
      labels(start) = "B"
      for (i <- start + 1 until end - 1)
        labels(i) = "I"
      labels(end - 1) = "E"
    }
  }

  def getPosTagLabels(labels: Array[String]) = {
    if (length < 1) {}
    else {
      // The tag comes from the POS table, so a DATE item of length 1 yields "S_nt" and an
      // unregistered id yields "S_#".
      val tag = CONNECTOR + Item.getPosTag(id)
      if (length == 1) labels(start) = "S" + tag
      else {
        labels(start) = "B" + tag
        for (i <- start + 1 until end - 1)
          labels(i) = "I" + tag
        labels(end - 1) = "E" + tag
      }
    }
  }

  def getNerLabels(labels: Array[String]) = {
    if (length < 1) {}
    else {
      // This uses the type name rather than getNerTag, so a PERSON span yields "B_person" through
      // "E_person".
      val tag = CONNECTOR + Item.getName(id)
      if (length == 1) labels(start) = "S" + tag
      else {
        labels(start) = "B" + tag
        for (i <- start + 1 until end - 1)
          labels(i) = "I" + tag
        labels(end - 1) = "E" + tag
      }
    }
  }

  def canEqual(other: Any): Boolean = other.isInstanceOf[Item]

  override def equals(other: Any): Boolean = other match {
    case that: Item =>
      (that canEqual this) &&
        start == that.start &&
        end == that.end &&
        id == that.id
    case _ => false
  }

  override def hashCode(): Int = {
    val state = Seq(start, end, id)
    state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
  }

  override def toString() = s"Item($start, $end, ${Item.getName(id)})"
}

object Item {

  def apply(start: Int, end: Int, id: Int): Item = new Item(start, end, id)

  // 预定义类型
  val EMAIL = 0
  val URL = 1
  val DATE = 2
  val PERCENT = 3
  val MEASURE = 4
  val TIME = 5
  val PERIOD = 6
  val CURRENCY = 7
  val CELLPHONE = 8
  val LANDLINE = 9
  val DOMAIN = 10
  val IDIOM = 11
  val FOOD = 12
  val SCENE = 13
  val TITLE = 14
  val DEVICE = 15
  val ORGANIZATION = 16
  val LOCATION = 17
  val PERSON = 18
  val FOREIGN = 19
  val DIGIT = 20
  val PUNCTUATION = 21

  /**
   * This must equal the size of id2Name, id2NerTag and id2PosTag. Each new type appends to all
   * three and then increments it.
   */
  private var totalNum = 22

  def getItemNums: Int = totalNum

  // Name 相关内容
  val String_NA = "N/A";
  private val id2Name: ArrayBuffer[String] = ArrayBuffer[String]("email", // 0
    "url", // 1
    "date", // 2
    "percent", // 3
    "measure", // 4
    "time", // 5
    "period", // 6
    "currency", // 7
    "cellphone", // 8
    "landline", // 9
    "domain", // 10
    "idiom", // 11
    "food", // 12
    "scene", // 13
    "title", // 14
    "device", // 15
    "organization", // 16
    "location", // 17
    "person", // 18
    "foreign", // 19
    "digit", // 20
    "punctuation" // 21
  )
  // 名称按大写存储，查找时不区分大小写
  private val name2Id: HashMap[String, Int] = HashMap[String, Int](id2Name.map(_.toUpperCase()).zipWithIndex: _*)
  // This is checked once when the object initialises, and a mismatch fails there.
  assert(id2Name.length == totalNum, "类型的长度不符")

  /**
   * Out-of-range ids give "N/A". For unknown names, getId returns UNKNOWN.
   */
  def getName(id: Int): String = if (id < id2Name.length && id > -1) id2Name(id) else String_NA
  def getId(name: String): Int = name2Id.getOrElse(name.toUpperCase(), UNKNOWN)

  // Tag 相关内容
  val String_Invalid = "#"
  private val id2NerTag: ArrayBuffer[String] = ArrayBuffer[String](
    "email", // 0
    "url", // 1
    "time", // 2  时间类 -> nt
    "percent", // 3 数词-> m
    "measure", // 4  数量词 -> q
    "time", // 5 时间类 -> nt
    "period", // 6 时间类 -> nt
    "currency", // 7 数词-> m
    "cellphone", // 8 数词-> m
    "landline", // 9 数词-> m
    "domain", // 10 专有名词 -> nz
    "idiom", // 11 成语 -> i
    "food", // 12 专有名词 -> nz
    "scene", // 13 专有名词 -> nz
    "title", // 14 专有名词 -> nz
    "device", // 15 专有名词 -> nz
    "organization", // 16 机构团体 -> ni
    "location", // 17 地名 -> ns
    "person", // 18 人名 -> nh
    "foreign", // 19 无
    "digit", // 20 数词-> m
    "punctuation" // 21 标点 -> wp
  )
  private val id2PosTag: ArrayBuffer[String] = ArrayBuffer[String](
    "x", // 0
    "x", // 1
    "nt", // 2  时间类 -> nt
    "m", // 3 数词-> m
    "q", // 4  数量词 -> q
    "nt", // 5 时间类 -> nt
    "nt", // 6 时间类 -> nt
    "m", // 7 数词-> m
    "m", // 8 数词-> m
    "m", // 9 数词-> m
    "nz", // 10 专有名词 -> nz
    "i", // 11 成语 -> i
    "nz", // 12 专有名词 -> nz
    "nz", // 13 专有名词 -> nz
    "nz", // 14 专有名词 -> nz
    "nz", // 15 专有名词 -> nz
    "ni", // 16 机构团体 -> ni
    "ns", // 17 地名 -> ns
    "nh", // 18 人名 -> nh
    "x", // 19 无
    "m", // 20 数词-> m
    "wp" // 21 标点 -> wp
  )
  assert(id2PosTag.length == totalNum, "Tag标签的长度不符")

  def getNerTag(id: Int): String = if (id < id2NerTag.length && id > -1) id2NerTag(id) else String_Invalid
  def getPosTag(id: Int): String = if (id < id2PosTag.length && id > -1) id2PosTag(id) else String_Invalid

  /**
    * 获取或者新建一个实体类型。
    *
    * @note 调用getOrNewItemType，需要确定是否所有词典类型均已注册
    * @return 已有或者新建的实体类型id
    */
  def getOrNewItemType(name: String, posTag: String = String_Invalid): Int = {
    var id = getId(name)
    if (id >= 0) id
    else {
      // The new id is the current totalNum, so the appends must happen before the increment. An
      // existing type keeps its POS tag here.
      id2Name += name
      name2Id += (name.toUpperCase() -> totalNum)
      id2NerTag += name
      id2PosTag += posTag
      totalNum += 1
      totalNum - 1
    }
  }

  /**
    * 注册一个新的实体类型，当类型不存在时
    * 更新已有类型的Pos词性标注，当类型已经存在时
    *
    * @param name 类型名称
    * @param posTag 类型词性标注
    * @return 返回该类型的id
    */
  def registerOrUpdateItemType(name: String, posTag: String): Int = {
    var id = getId(name)
    if (id < 0) {
      id2Name += name
      id2NerTag += name
      id2PosTag += posTag
      name2Id += (name.toUpperCase() -> totalNum)
      totalNum += 1
      totalNum - 1
    } else {
      // Only the POS tag changes. The name and NER tag keep their registered values.
      id2PosTag.update(id, posTag)
      id
    }
  }

  // UNKNOWN 变量
  val UNKNOWN = -1
  val CONNECTOR = "_"

  def main(args: Array[String]): Unit = {
    // This prints 7, because the lookup ignores case.
    println(getId("CURRENCY"))
  }
}
