/*
 * Lets a trie be built from strings: keys are encoded with the inherited charsetName, then built
 * with null values.
 */
package com.pelvara.nlp.trie

/**
  * 双数组Trie树，可直接由字符串关键字建立
  */
class DoubleArrayTrie extends DoubleArrayClone {

  /**
    * @param keys 已排序的关键字，按charsetName编码，id为0..n-1
    * @return 0
    */
  def build(keys: Array[String]): Int = build(keys.map(_.getBytes(charsetName)), null)
}

object DoubleArrayTrie extends Serializable {
  val BUF_SIZE: Int = 8192
}
