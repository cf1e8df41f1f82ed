/*
 * Wraps a neural dependency parser so that (word, tag) pairs can be parsed and the result shown as
 * text or JSON. Input tags are first mapped through a code table to the parser's tag set. predict
 * then builds a token array with "Root" at index 0, and both output methods index that array by
 * each relation's gov and dep numbers.
 */
package com.pelvara.nlp.stanford

import java.util

import com.pelvara.nlp.stanford.nndep.{CoreLabel, DependencyParser}
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

import scala.collection.JavaConversions._
import scala.collection.mutable

object NNDep {
  /**
   * Keys and values are stored upper-cased, and predict upper-cases input tags before the lookup,
   * so "ns" and "NS" both become NR. Tags not in the table pass through unchanged.
   */
  val PosTrans = mutable.Map[String, String]()

  "a JJ,b JJ,c CC,d AD,e IJ,g X,h JJ,i NN,j NN,k OD,m M,n NN,nd LC,nh NR,ni NR,nl LC,ns NR,nt NT,nz NN,o ON,p P,q OD,r PN,u DEC,v VV,wp PU,ws FW,x X,nn NR,nis NR".split(",")
    .foreach(str => {
      val f = str.split(" ")
      PosTrans.put(f(0).toUpperCase, f(1).toUpperCase)
    })
}

class NNDep(parser: DependencyParser) {

  def predict(tags: Array[(String, String)]): (Array[String], Array[(String, Int, Int)]) = {
    // Null or empty input returns two empty arrays without calling the parser.
    if (tags == null || tags.isEmpty) return (Array.empty, Array.empty)
    val tagged = new util.ArrayList[CoreLabel]()
    tags.foreach(x => {
      val pos = x._2.toUpperCase
      tagged.add(new CoreLabel(x._1, NNDep.PosTrans.getOrElse(pos, pos)))
    })

    val deps = parser.predict(tagged)
    // index 0 is the artificial root, words start at 1
    val tokens = Array.ofDim[String](tagged.size() + 1)
    tokens(0) = "Root"
    var i = 1
    tagged foreach { x =>
      tokens(i) = x.getWord
      i += 1
    }
    (tokens, deps.map(x => (x.reln(), x.gov(), x.dep())).toArray)
  }

  def getDependencyString(tags: Array[(String, String)]): String = {
    val (tokens, deps) = predict(tags)
    toString(tokens, deps)
  }

  def getDependencyJson(tags: Array[(String, String)], title: String = "dep_list"): String = {
    val (tokens, deps) = predict(tags)
    // Each relation becomes a list like [label, "word_3", "Root_0"], pairing each word with its
    // index.
    val res = deps.map(x => List(x._1, tokens(x._2) + "_" + x._2, tokens(x._3) + "_" + x._3)).toList
    val json = title -> res
    compact(render(json))
  }

  private def toString(tokens: Array[String], deps: Array[(String, Int, Int)]): String = {
    val buf = new StringBuffer()
    deps foreach { case (label, gov, dep) =>
      buf.append(label)
        .append("(")
        .append(tokens(gov)).append("_").append(gov)
        .append(" | ")
        .append(tokens(dep)).append("_").append(dep)
        .append("), ")
    }
    // Only the final space is removed, so non-empty output still ends with "),".
    if (buf.length == 0) "" else buf.substring(0, buf.length - 1)
  }
}
