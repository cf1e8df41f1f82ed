/*
 * Holds a dictionary as a darts-clone double-array trie, a flat Int array in which each unit packs
 * a child offset, a label byte and flag bits, and answers exact, prefix and longest-prefix lookups
 * on it. Keys come from a file or from byte arrays, are put in sorted order and handed to
 * DoubleArrayBuilder, and the copied array becomes `_array`. `open` and `save` read and write that
 * array as raw ints. Searches walk the bytes of the text encoded with `charsetName`, and the
 * public methods turn byte offsets into character offsets via `getLenPerChar` and `getIndex`.
 * `build` or `open` must run before any search, since `_array` starts null.
 */
package com.pelvara.nlp.trie

import java.io.{BufferedInputStream, BufferedOutputStream, DataInputStream, DataOutputStream, File, FileInputStream, FileOutputStream, IOException}
import jp.dartsclone.details.DoubleArrayBuilder
import jp.dartsclone.details.Keyset
import scala.collection.mutable.ArrayBuffer
import scala.io.Source

/**
  * double array trie tree based on darts-clone-java.
  */
class DoubleArrayClone extends DATrie {

  /**
   * Trie units. Index 0 is the root, and `exactMatchSearch` and both private traversals begin
   * there.
   */
  private var _array: Array[Int] = null
  private var size: Int = 0

  /**
   * Reads every line as a key, or as key TAB int when `hasValue` is set. Lines with no tab are
   * dropped, and so are negative values. A second field that is not an integer makes `toInt`
   * throw. The result is whatever the byte-array `build` returns.
   */
  override def build(file: String, enc: String = "UTF-8", hasValue: Boolean = false, sorted: Boolean = false): Int = {
    val source = Source.fromFile(file, enc)
    val lines: Array[String] = try source.getLines.toArray finally source.close()
    var res = 0
    val t1 = System.currentTimeMillis
    if (hasValue) {
      // lines without a tab-separated value are dropped
      val kv = lines.map {
        line =>
          val fileds = line.split("\t")
          if (fileds.length > 1) {
            fileds(0) -> fileds(1).toInt
          } else {
            line -> -1
          }
      }.filter(_._2 >= 0).toArray
      if (sorted) {
        res = this.build(kv.map(_._1).map(_.getBytes(enc)), kv.map(_._2))
      } else {
        // Keys are sorted as Strings before encoding, then paired with their values so the two
        // arrays stay aligned.
        val kv_sort = kv.sortBy(_._1)
        res = this.build(kv_sort.map(_._1).map(_.getBytes(enc)), kv_sort.map(_._2))
      }
    } else {
      if (sorted) {
        res = this.build(lines.toArray.map(_.getBytes(enc)), null)
      } else {
        res = this.build(lines.toArray.sorted.map(_.getBytes(enc)), null)
      }
    }
    val t2 = System.currentTimeMillis()
    println("Build dict take total time : " + (t2 - t1) + "ms.")
    res
  }


  /**
    * Builds a double-array trie from given key set.
    *
    * @param keys   a key set for building.   must be sorted !!!
    * @param values pre-defined id for building,
    *               if null, keys will be allotted ids automatically(0-origin).
    * @return 0
    */
  def build(keys: Array[Array[Byte]], values: Array[Int]): Int = {
    // When `values` is null the keyset gets no ids, and per the doc above the keys are numbered in
    // order from 0.
    val keyset = new Keyset(keys, values)
    val builder = new DoubleArrayBuilder()
    builder.build(keyset)

    // The builder's units replace any trie loaded or built before, and `size` follows the new
    // length.
    _array = builder.copy()
    size = _array.length
    0
  }

  override def getUnitSize: Int = {
    DoubleArrayClone.UNIT_SIZE
  }

  // how to get actual size of built double-array.
  override def getSize: Int = size

  @throws[IOException]
  override def open(fileName: String): Unit = {
    val file = new File(fileName)
    val file_len = file.length()
    val da_size = file_len / DoubleArrayClone.UNIT_SIZE
    println(s"load double array trie, file length: ${file_len}, datrie size: ${da_size}")

    // One unit per 4 bytes. Trailing bytes short of a full unit are ignored, and units are read as
    // big-endian ints, the order `save` writes them in.
    size = (file.length / DoubleArrayClone.UNIT_SIZE).toInt
    _array = new Array[Int](size)
    var is: DataInputStream = null
    try {
      is = new DataInputStream(new BufferedInputStream(new FileInputStream(file), DoubleArrayTrie.BUF_SIZE))
      var i = 0
      while (i < size) {
        _array(i) = is.readInt()
        i += 1
      }
    } finally if (is != null) is.close()
  }


  @throws[IOException]
  override def save(fileName: String): Unit = {
    var out: DataOutputStream = null
    try {
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))
      println("double array trie size: " + size)
      var i = 0
      while (i < size) {
        // Writes exactly `size` units, so a trie that was never built gives an empty file.
        out.writeInt(_array(i))
        i += 1
      }
      out.flush()
    } finally if (out != null) out.close()
  }

  override def exactMatchSearch(key: String): Int = {
    if (key == null || key.isEmpty) return -1
    val bytes = key.getBytes(charsetName)
    var unit = _array(0)
    var nodePos = 0
    for (b <- bytes) {
      // The child offset is `unit >>> 10`, shifted left 8 more when bit 9 is set. The next node is
      // found by XOR-ing it with the current position and then with the byte.
      nodePos ^= ((unit >>> 10) << ((unit & (1 << 9)) >>> 6)) ^ (b & 0xFF)
      unit = _array(nodePos)
      // The node's low 8 bits must equal the byte and bit 31 must be clear, so a leaf unit never
      // passes as a label and the walk stops with -1.
      if ((unit & ((1 << 31) | 0xFF)) != (b & 0xFF)) return -1
    }
    // Bit 8 marks a node that ends a key. Without it the text is only a prefix of some key.
    if (((unit >>> 8) & 1) != 1) return -1
    // The value sits in the end-of-key child, the one reached with label 0, and bit 31 is masked
    // off to return it.
    unit = _array(nodePos ^ ((unit >>> 10) << ((unit & (1 << 9)) >>> 6)))
    unit & ((1 << 31) - 1)
  }

  /**
   * Turns a byte end offset into an exclusive character end. For example, "ab广" in UTF-8 gives
   * cumulative lengths [1,2,5], and byte end 5 maps to 3. An offset past the last entry returns
   * the character count.
   */
  private def getIndex(pos: Int, lenPerChar: Array[Int]): Int = {
    var i = 0
    while (i < lenPerChar.length) {
      if (lenPerChar(i) >= pos) return i + 1
      i += 1
    }
    lenPerChar.length
  }

  /**
   * Cumulative byte length after each UTF-16 unit in `charsetName`, so the entry for char i is the
   * byte start of char i+1.
   */
  private def getLenPerChar(sentence: String, charsetName: String): Array[Int] = {
    val lenPerChar = new Array[Int](sentence.length)
    var total = 0
    var i = 0
    while (i < sentence.length) {
      total += sentence.substring(i, i + 1).getBytes(charsetName).length
      lenPerChar(i) = total
      i += 1
    }
    lenPerChar
  }

  override def commonPrefixRetrieval(sentence: String): Array[(Int, Int)] = {
    if (sentence == null || sentence.isEmpty) return Array.empty[(Int, Int)]
    val bytes = sentence.getBytes(charsetName)
    val res = commonPrefixRetrieval(bytes, 0)
    if (res.isEmpty) res
    else {
      val lenPerChar = getLenPerChar(sentence, charsetName)
      res.map(x => (getIndex(x._1, lenPerChar), x._2))
    }
  }

  /**
   * Walks from byte `pos` and records (exclusive byte end, value) for every key ending along the
   * way, so keys come out shortest first. It stops at the first byte with no matching child.
   */
  private def commonPrefixRetrieval(key: Array[Byte], pos: Int): Array[(Int, Int)] = {
    val result = ArrayBuffer[(Int, Int)]()
    val len = key.length
    var unit = _array(0)
    var nodePos = 0
    // Step into the root's children before the loop, so that each step XORs in only the byte.
    nodePos ^= (unit >>> 10) << ((unit & (1 << 9)) >>> 6)
    var i = pos
    while (i < len) {
      val b = key(i)
      nodePos ^= (b & 0xff)
      unit = _array(nodePos)
      if ((unit & ((1 << 31) | 0xff)) != (b & 0xff)) return result.toArray
      nodePos ^= (unit >>> 10) << ((unit & (1 << 9)) >>> 6)
      // When the node ends a key, the unit at the new position is its value unit.
      if ((unit >>> 8 & 1) == 1) result += ((i + 1, (_array(nodePos) & ((1 << 31) - 1))))
      i += 1
    }
    result.toArray
  }

  override def commonPrefixRetrievalAll(sentence: String): Array[(Int, Int, Int)] = {
    if (sentence == null || sentence.isEmpty) return Array.empty[(Int, Int, Int)]
    val matchResults = ArrayBuffer[(Int, Int, Int)]()
    val bytes = sentence.getBytes(charsetName)
    val lenPerChar = getLenPerChar(sentence, charsetName)
    var pos = 0
    var i = 0
    while (i < sentence.length) {
      // Every dictionary word that starts at char i is recorded as (start char, exclusive end
      // char, value). Starts overlap, so nested and crossing matches all appear.
      commonPrefixRetrieval(bytes, pos).foreach { case (end, value) => matchResults += ((i, getIndex(end, lenPerChar), value)) }
      // Byte offset where the next character begins.
      pos = lenPerChar(i)
      i += 1
    }
    matchResults.toArray
  }

  override def maxCommonPrefixRetrieval(sentence: String): (Int, Int) = {
    if (sentence == null || sentence.isEmpty) return (-1, -1)
    val bytes = sentence.getBytes(charsetName)
    val res = maxCommonPrefixRetrieval(bytes, 0)
    if (res._1 > 0) {
      val lenPerChar = getLenPerChar(sentence, charsetName)
      (getIndex(res._1, lenPerChar), res._2)
    } else res
  }

  // 最大前向匹配, only return the longest string.
  private def maxCommonPrefixRetrieval(key: Array[Byte], pos: Int): (Int, Int) = {
    // Stays (-1, -1) when no key is a prefix, and the public wrapper passes that pair through
    // unchanged.
    var result = (-1, -1)
    val len = key.length
    var unit = _array(0)
    var nodePos = 0
    nodePos ^= (unit >>> 10) << ((unit & (1 << 9)) >>> 6)
    var i = pos
    while (i < len) {
      val b = key(i)
      nodePos ^= (b & 0xff)
      unit = _array(nodePos)
      if ((unit & ((1 << 31) | 0xff)) != (b & 0xff)) return result
      nodePos ^= (unit >>> 10) << ((unit & (1 << 9)) >>> 6)
      // Later matches overwrite earlier ones, so the longest key ending before the first mismatch
      // wins.
      if ((unit >>> 8 & 1) == 1) result = (i + 1, _array(nodePos) & ((1 << 31) - 1))
      i += 1
    }
    result
  }

  // 最大前向匹配, all pattern
  override def maxCommonPrefixRetrievalAll(sentence: String): Array[(Int, Int, Int)] = {
    if (sentence == null || sentence.isEmpty) return Array.empty[(Int, Int, Int)]
    val matchResults = ArrayBuffer[(Int, Int, Int)]()
    val bytes = sentence.getBytes(charsetName)
    val lenPerChar = getLenPerChar(sentence, charsetName)
    var pos = 0
    var i = 0
    while (i < sentence.length) {
      // The scan still advances by one character, so the longest match at each start is kept even
      // when it lies inside an earlier match.
      val (end, value) = maxCommonPrefixRetrieval(bytes, pos)
      if (end > 0) matchResults += ((i, getIndex(end, lenPerChar), value))
      pos = lenPerChar(i)
      i += 1
    }
    matchResults.toArray
  }

}

object DoubleArrayClone extends Serializable {

  val UNIT_SIZE: Int = 4

  def main(args: Array[String]): Unit = {
    // Sorted as Strings, then built as UTF-8 bytes with automatic ids, so each printed match shows
    // its substring and its start character.
    val keys = Array("广东粤商创业投资", "1", "2", "广东粤商创业投资有限公司", "福建亿力集团有限公司", "青岛安芙兰创业投资有限公司", "邵武市建兴工程造价咨询有限公司", "惠州船舶设备发展公司").sorted
    val values = (1 to keys.length).toArray
    val trie = new DoubleArrayClone
    trie.build(keys.map(_.getBytes("UTF-8")), null)
    val sent = "广东粤商广东粤商创业投资有限公司成立于2011年9月"
    println(trie.commonPrefixRetrievalAll(sent).map(x => sent.substring(x._1, x._2) + "->" + x._1).mkString(", "))
    println(trie.maxCommonPrefixRetrievalAll(sent).map(x => sent.substring(x._1, x._2) + "->" + x._1).mkString(", "))
  }
}
