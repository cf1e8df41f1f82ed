/*
 * Wraps a Stanford neural dependency parser so callers pass word and tag pairs and get relations
 * back as plain objects. predict turns each CoreLabel into a TaggedWord and runs the parser. It
 * then maps every typed dependency to its relation name and its governor and dependent positions.
 */
package com.pelvara.nlp.stanford.nndep

import java.util

import edu.stanford.nlp.ling.TaggedWord
import edu.stanford.nlp.parser.nndep.{DependencyParser => StanfordParser}

import scala.collection.JavaConversions._

/**
  * 带词性的词
  */
class CoreLabel(word: String, tag: String) {
  def getWord: String = word

  def getTag: String = tag
}

/**
  * 依存关系，gov与dep为词的位置（从1开始，0为Root）
  */
class Dependency(relation: String, governor: Int, dependent: Int) {
  def reln(): String = relation

  def gov(): Int = governor

  def dep(): Int = dependent
}

/**
  * 基于stanford-corenlp神经网络依存句法分析器
  */
class DependencyParser(parser: StanfordParser) {
  def predict(words: util.List[CoreLabel]): util.List[Dependency] = {
    val sentence = words.map(w => new TaggedWord(w.getWord, w.getTag))
    // Positions come from IndexedWord.index(), so they follow the order of the input words, with
    // the root governor reading 0.
    parser.predict(sentence).typedDependencies().toList
      .map(d => new Dependency(d.reln().toString, d.gov().index(), d.dep().index()))
  }
}

object DependencyParser {
  /**
   * Reads a serialized Stanford model from the path and wraps it; every later predict call reuses
   * that one parser.
   */
  def loadFromModelFile(path: String): DependencyParser = new DependencyParser(StanfordParser.loadFromModelFile(path))
}
