/*
 * Measures how alike two strings are with an edit distance in which each character has its own
 * cost. loadMap reads the cost table from a file, buildCostMap derives it from a corpus, and
 * saveCostMap writes it in the form loadMap reads. compare fills a dynamic-programming table and
 * scales the distance by both strings' total cost. Until a table is set, every character costs
 * 1.0.
 */
package com.pelvara.nlp.string

import java.io.{BufferedWriter, FileWriter}
import scala.collection.mutable.HashMap


class CostSimilarity extends Serializable {
  private var default_cost = 1.0
  //字符代价表
  private var costMap: Map[Char, Double] = Map.empty

  /**
    * 加载map
    */
  def loadMap(file: String): this.type = {
    try {
      val source = scala.io.Source.fromFile(file)
      // Each line is the character, a space and its cost; the character may be a space itself.
      try costMap = source.getLines()
        .filter(_.length > 2)
        .map(x => (x.charAt(0), x.substring(2).toDouble))
        .toMap
      finally source.close()

      // Characters missing from the table cost the largest loaded value. An empty file makes maxBy
      // throw, and the catch leaves costMap empty.
      default_cost = costMap.maxBy(_._2)._2
    } catch {
      case e: Throwable => e.printStackTrace()
    }
    this
  }

  /**
    * 构建map
    */
  def buildCostMap(str: Iterable[String]): this.type = {
    val charCnts = new HashMap[Char, Int]
    var totalCnt = 0
    str.foreach {
      x =>
        totalCnt += 1
        // Taking the set counts each character once per string, so the counts are document
        // frequencies.
        val charSets = x.toSet
        charSets.foreach {
          ch =>
            charCnts += (ch -> (charCnts.getOrElse(ch, 0) + 1))
        }
    }

    // Cost is log(total/frequency): in 10 strings, a character found in 2 costs log 5 ≈ 1.61, and
    // one found in all of them costs 0.
    costMap = charCnts.map {
      x =>
        (x._1, Math.log(totalCnt * 1.0 / x._2))
    }.toMap
    default_cost = costMap.maxBy(_._2)._2
    this
  }

  /**
    * 保存map
    */
  def saveCostMap(file: String): this.type = {
    val out = new BufferedWriter(new FileWriter(file))
    costMap.foreach {
      x =>
        out.write(x._1.toString + " " + x._2 + "\n")
    }
    out.flush()
    out.close()
    this
  }

  /**
    * 通过最小编辑距离的变形计算相似度
    * 算法概述：
    * Sim = 1 - min{增加字符、删除字符、替换字符} / (name1 cost + name2 cost)
    *
    * @param name1 第一个名称
    * @param name2 同上
    * @return 相似度结果
    */
  def compare(name1: String, name2: String): Double = {
    // Null counts as empty: two empty inputs score 1.0, and one empty input scores 0.0.
    if (name1 == null || name1.isEmpty) {
      if (name2 == null || name2.isEmpty) {
        1.0
      } else {
        0.0
      }
    } else {
      if (name2 == null || name2.isEmpty) {
        0.0
      } else {
        val n = name1.length;
        val m = name2.length;
        val d: Array[Array[Double]] = Array.ofDim[Double](n + 1, m + 1)
        d(0)(0) = 0
        //边界初始化
        var i = 1
        while (i <= n) {
          d(i)(0) = d(i - 1)(0) + costMap.getOrElse(name1.charAt(i - 1), default_cost)
          i += 1
        }
        var j = 1
        while (j <= m) {
          d(0)(j) = d(0)(j - 1) + costMap.getOrElse(name2.charAt(j - 1), default_cost)
          j += 1
        }

        //最大变换距离
        val maxCost = d(n)(0) + d(0)(m)
        i = 1
        while (i <= n) {
          val ch1 = name1.charAt(i - 1)
          val costCh1 = costMap.getOrElse(ch1, default_cost)
          j = 1
          while (j <= m) {
            val ch2 = name2.charAt(j - 1)
            val costCh2 = costMap.getOrElse(ch2, default_cost)
            val delCost_i = d(i - 1)(j) + costCh1
            val delCost_j = d(i)(j - 1) + costCh2
            // Matching characters are free. Replacing costs both weights, the same as a delete
            // plus an insert.
            val change = d(i - 1)(j - 1) + (if (ch1 == ch2) 0 else costCh1 + costCh2)
            d(i)(j) = Min3(delCost_i, delCost_j, change)
            j += 1
          }
          i += 1
        }
        //get the result
        val distance = d(n)(m)
        // With only zero-cost characters there is no cost to weigh, and the strings count as alike.
        if (maxCost == 0) 1.0 else 1.0 - distance / maxCost
      }
    }
  }

  private def Min3(a: Double, b: Double, c: Double): Double = {
    val mi = if (a < b) a else b
    if (mi < c) mi else c
  }

}

object CostSimilarity extends Serializable {

  def main(args: Array[String]): Unit = {
    val str1 = "南城星联软件科技有限公司"
    var str2 = "星联软件科技南城有限公司"
    val sim = new CostSimilarity
    sim.loadMap("source/char_cost.utf8")
    println(sim.compare(str1, str2))
    str2 = "东星联网电器销售有限公司"
    println(sim.compare(str1, str2))
  }
}
