package com.pelvara.nlp.trie

/**
  * 这是Double-Array Trie class的基类
  */
abstract class DATrie extends Serializable {
    var charsetName = "UTF-8"
    /**
      * 返回单个单元的大小
      * @return 字节数
      */
    def getUnitSize: Int

    /**
      * 返回双数组trie的长度
      * @return 长度
      */
    def getSize: Int

    /**
      * 返回Trie树消耗的内存大小
      * @return 字节数
      */
    def getTotalSize: Int = getSize * getUnitSize

    /**
      * 建立双数组Trie树
      * @param file 关键字典文件名
      * @param enc 文件编码 默认utf-8
      * @param hasValue 文件中是否带有值 默认false
      * @param sorted 是否已经排序，如果没有排序，那么会在内存中排序 默认false
      * @return 0，成功 其他，失败
      */
    def build(file: String, enc: String = "UTF-8", hasValue: Boolean = false, sorted: Boolean = false): Int

    /**
      * 打开一个已经存在的双数组Trie树文件
      * @param fileName 双数组Trie树文件
      */
    def open(fileName: String): Unit

    /**
      * 保存成一个双数组Trie树文件
      * @param fileName 双数组Trie树要保存的文件名
      */
    def save(fileName: String): Unit

    /**
      * 完全匹配
      * @param key 关键字
      * @return id，-1表示没有匹配
      */
    def exactMatchSearch(key: String): Int

    /**
      * 根据输入的字符串，进行正向全切分，
      * @param sentence 待切分的句子
      * @return [左边界，单元ID]
      */
    def commonPrefixRetrieval(sentence: String): Array[(Int, Int)]

    /**
      * 根据输入的字符串，进行正向全切分，
      * @param sentence 待切分的句子
      * @return [左边界，右边界，单元ID]
      */
    def commonPrefixRetrievalAll(sentence: String): Array[(Int, Int, Int)]

    /**
      * 根据输入的字符串，进行正向全切分，
      * @param sentence 待切分的句子
      * @return 共同前缀的字符串数组
      */
    def commonPrefixRetrievalAllStr(sentence: String): Array[String] = {
        commonPrefixRetrievalAll(sentence).map(
            x => sentence.substring(x._1, x._2)
        ).toSet.toArray
    }

    /**
      * 最大匹配，给出一个字符串，返回最长的唯一命中
      * @param sentence  待切分的句子
      * @return (匹配的边界，单元ID)
      */
    def maxCommonPrefixRetrieval(sentence: String): (Int, Int)

    /**
      * 最大匹配，给出一个字符串，返回最长的匹配
      * @param sentence  待切分的句子
      * @return [(匹配的边界，单元ID)]
      */
    def maxCommonPrefixRetrievalAll(sentence: String): Array[(Int, Int, Int)]

    /**
      * 最大匹配，给出一个字符串，返回最长的匹配
      * @param sentence  待切分的句子
      * @return [命中的字符串]
      */
    def maxCommonPrefixRetrievalAllStr(sentence: String): Array[String] = {
        maxCommonPrefixRetrievalAll(sentence).map(
            x => sentence.substring(x._1, x._2)
        ).toSet.toArray
    }
}
