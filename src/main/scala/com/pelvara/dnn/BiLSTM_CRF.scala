/*
 * Loads a character-level sequence tagger from a model directory and labels each character of a
 * sentence. Construction reads the vocabulary, label list and hyperparameters, then pulls every
 * weight from one shared line iterator over "model.w". The weights are read in a fixed order:
 * embedding, forward LSTM layers, backward LSTM layers, softmax weight and bias, then CRF
 * transitions. Decoding embeds character ids, runs the stacked bidirectional LSTM, projects to
 * label scores and picks the best tag path with Viterbi.
 */
package com.pelvara.dnn

import java.io.File

import breeze.linalg._
import com.pelvara.dnn.rnn.{LSTMCell, RNN, RNNCell}

import scala.io.Source

class BiLSTM_CRF(modelPath: String) extends Serializable {
  val char2Id = {
    val source = Source.fromFile(new File(modelPath, "char2id"), "UTF-8")
    try source.getLines().map(_.split("\\s"))
      .filter(_.length == 2)
      .map(x => (x(0), x(1).toInt)).toMap
    finally source.close()
  }

  /**
   * Unknown characters get the last id. With 5000 vocabulary entries, any unseen character maps to
   * 4999, so the UNK entry must hold the highest id.
   */
  val newCharId = char2Id.size - 1 // 'UNK'

  private val charNum = char2Id.size

  val labels = {
    val source = Source.fromFile(new File(modelPath, "label2id"), "UTF-8")
    try source.getLines().map(_.split("\\s"))
      .filter(_.length == 2)
      .map(_(0).toUpperCase()).toArray
    finally source.close()
  }

  val label2Id = labels.zipWithIndex.toMap
  private val labelNum = labels.length

  /**
   * Lines are split on runs of '=', tab, space or comma, and only two-part results are kept. For
   * example, "emb_dim = 100" becomes ("emb_dim", "100").
   */
  private val params = {
    val source = Source.fromFile(new File(modelPath, "param"))
    try source.getLines()
      .filter(l => !l.startsWith("#"))
      .map(_.split("[=\t ,]+"))
      .filter(_.length == 2)
      .map(x => (x(0), x(1))).toMap
    finally source.close()
  }

  /**
   * A missing size key defaults to 0, which makes the assert below fail.
   */
  private val embDim = params.getOrElse("emb_dim", "0").toInt
  private val hiddenDim = params.getOrElse("hidden_dim", "0").toInt
  private val stackLayers = params.getOrElse("num_layers", "0").toInt
  private val usePeepholes = params.getOrElse("use_peepholes", "True").toBoolean

  // Read only while the model loads, so neither is serialized with it.
  @transient private val weightsSource = Source.fromFile(new File(modelPath, "model.w"))
  @transient private val weights_ite = weightsSource.getLines()

  assert(charNum > 0 && embDim > 0 && labelNum > 0 && hiddenDim > 0 && stackLayers > 0, "Model parameters invalid.")

  val embedding: DenseMatrix[Float] = ModelUtil.loadMatrix(weights_ite, charNum, embDim, transpose = true)
  val forwardCells = new Array[RNNCell](stackLayers)
  val bakwardCells = new Array[RNNCell](stackLayers)

  forwardCells(0) = new LSTMCell(hiddenDim, usePeepholes).loadWeights(weights_ite, embDim)
  for (i <- 1 until stackLayers) {
    // Upper layers take hiddenDim * 2 inputs, matching the width of the layer below's forward and
    // backward outputs combined.
    forwardCells(i) = new LSTMCell(hiddenDim, usePeepholes).loadWeights(weights_ite, hiddenDim * 2)
  }

  bakwardCells(0) = new LSTMCell(hiddenDim, usePeepholes).loadWeights(weights_ite, embDim)
  for (i <- 1 until stackLayers) {
    bakwardCells(i) = new LSTMCell(hiddenDim, usePeepholes).loadWeights(weights_ite, hiddenDim * 2)
  }

  val softmaxWeight = ModelUtil.loadMatrix(weights_ite, hiddenDim * 2, labelNum, transpose = true)
  val softmaxBias = ModelUtil.loadVector(weights_ite, labelNum)
  val crfTransitions = ModelUtil.loadMatrix(weights_ite, labelNum, labelNum, transpose = false)

  // Every weight line must be consumed, so the file's layout and its size must match the
  // parameters exactly.
  assert(weights_ite.isEmpty, "load model weights failed.")
  weightsSource.close()

  private def decodeIds(data: Array[Int], preTags: Array[Int] = null): Array[Int] = {
    val embds = Embedding.lookup(embedding, data)
    val lstm = RNN.stack_bidirectional_dynamic_rnn(forwardCells, bakwardCells, embds)
    // The bias is added to every column, so each column must have labelNum entries.
    val logits = (softmaxWeight * lstm).apply(::, *) + softmaxBias
    Viterbi.decode(logits, crfTransitions, preTags)
  }

  def decode(sentence: String, preTags: Array[String] = null): Array[String] = {
    // A null or empty sentence skips the model and yields an empty array.
    if (sentence != null && !sentence.isEmpty) {
      val ids = sentence.map(ch => char2Id.getOrElse(ch.toString, newCharId)).toArray
      // Preset tags not found in the label list become -1 before they reach Viterbi.
      val preTagIds = if (preTags == null) null else preTags.map(t => label2Id.getOrElse(t.toUpperCase, -1))
      decodeIds(ids, preTagIds).map(x => labels(x))
    } else {
      Array.empty[String]
    }
  }

}

object BiLSTM_CRF extends Serializable {
  def apply(modelPath: String): BiLSTM_CRF = new BiLSTM_CRF(modelPath)

  /**
   * Compares decoding the text M times per round with decoding one M-fold concatenation per round;
   * both loops process the same number of characters.
   */
  def main(args: Array[String]): Unit = {
    val model = BiLSTM_CRF("model/ner")
    model.decode("深圳亿力集团有限公司")
    val str = "被告宜昌市夷陵区科泰电器商行对上述债务承担连带清偿责任.二、驳回原告武汉市民商小微企业互助服务中心要求被告张三、李四支付为实现债权而支出的律师代理费84390元的诉讼请求,融资金额：人民币27.5亿元，.如果未按本判决书指定的期间履行金钱给付义务"
    val N = 10
    val M = 10
    val sb = new StringBuilder("")
    for (m <- 1 to M) sb.append(str)
    val str2 = sb.toString()
    val t3 = System.currentTimeMillis()
    for (n <- 1 to N) {
      for (m <- 1 to M) {
        model.decode(str)
      }
    }
    val t4 = System.currentTimeMillis() - t3
    println(t4)

    val t1 = System.currentTimeMillis()
    for (n <- 1 to N) {
      model.decode(str2)
    }

    val t2 = System.currentTimeMillis() - t1
    println(t2)
  }

}
