/*
 * Finds the highest-scoring tag path through a tags-by-positions score matrix by Viterbi dynamic
 * programming, where the second decode raises chosen cells before delegating to the first.
 */
package com.pelvara.dnn

import breeze.linalg._

object Viterbi {

  def decode(score: DenseMatrix[Float], transition: DenseMatrix[Float]): Array[Int] = {
    val seqLen = score.cols
    if (seqLen == 0) {
      return Array.empty
    }

    val trellis = score.copy
    val backpointers = DenseMatrix.zeros[Int](score.rows, score.cols)
    // forward pass: best accumulated score per tag and the previous tag it came from
    for (t <- 1 until seqLen) {
      // Entry (i, j) is transition(i, j) plus tag i's best score at t-1, so transition rows are
      // previous tags and columns are next tags.
      val tran_score = transition.copy(::, *) + trellis(::, t - 1)
      trellis(::, t) :+= max(tran_score(::, *)).t
      backpointers(::, t) := argmax(tran_score(::, *)).t
    }

    val viterbi = Array.ofDim[Int](seqLen)
    var optTag = argmax(trellis(::, seqLen - 1))
    viterbi(seqLen - 1) = optTag
    // Follows backpointers from the last position back, filling position t-1 each step.
    for (t <- Range(seqLen - 1, 0, -1)) {
      optTag = backpointers(optTag, t)
      viterbi(t - 1) = optTag
    }

    viterbi
  }

  def decode(data: DenseMatrix[Float], transition: DenseMatrix[Float],
             recognizedTags: Array[Int], fixScore: Float = 10.0f): Array[Int] = {
    val length = data.cols
    if (null == recognizedTags || recognizedTags.length != length ||
      recognizedTags.filter(_ >= 0).isEmpty) {
      return decode(data, transition)
    }

    // boost the score of already recognized tags (negative means unknown)
    val fixData = data.copy
    for (i <- recognizedTags.indices) {
      if (recognizedTags(i) >= 0) {
        // This only adds fixScore, so large enough transition penalties can still steer the path
        // elsewhere.
        fixData(recognizedTags(i), i) += fixScore
      }
    }

    decode(fixData, transition)
  }
}
