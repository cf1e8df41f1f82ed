package com.pelvara.nlp.trie

import java.util.Date

object DoubleArrayTrieBuilder {
    def build(fileIn: String, fileOut: String, enc: String, hasValue: Boolean = false, sorted: Boolean = false): Unit = {
        println("Start to build: " + new Date())

        val trie = new DoubleArrayTrie
        trie.build(fileIn, enc=enc, hasValue=hasValue, sorted=sorted)

        val out = if (!fileOut.endsWith("")) {
            fileOut + ""
        } else {
            fileOut
        }

        println(s"Start save to $out: " + new Date())
        trie.save(out)
        println("Finished: " + new Date())
    }

    def main(args: Array[String]): Unit = {
        /**
          * 1. fileIn: String yes 原始词典的位置
          * 2. fileOut: String yes double array trie的保存位置
          * 3. hasValue: String no 原始词典是否带有值（数字），
          *      无则每一行匹配的返回值为行号（从0开始），
          *      有则按照数据中的数据作为返回值
          * 4. sorted: String no 原始词典是否已经排过序，true则已经排过序，否则会自动按照字典排序
          * 5. enc: String no 文件的编码，默认为UTF8
          */
        val hasValue = if (args.length > 2) args(2).toBoolean else false
        val sorted = if (args.length > 3) args(3).toBoolean else false
        val enc = if (args.length > 4) args(4) else "UTF-8"
        build(args(0), args(1), enc, hasValue=hasValue, sorted=sorted)
    }

}
