/*
 * Parses successive text lines from a shared iterator into Breeze Float matrices and vectors, with
 * each line holding one row.
 */
package com.pelvara.dnn

import breeze.linalg.{DenseMatrix, DenseVector}

object ModelUtil {
  def loadMatrix(weights: Iterator[String], rows: Int, cols: Int, transpose: Boolean): DenseMatrix[Float] = {
    val array = Array.ofDim[Float](rows * cols)
    for (i <- 0 until rows) {
      // Each line must hold exactly cols numbers, split on single whitespace characters.
      val w = weights.next().split("\\s").map(_.toFloat)
      assert(w.length == cols, "Weight dimension invalid")
      System.arraycopy(w, 0, array, i * cols, cols)
    }
    // rows were read row-major into a column-major buffer, so this matrix is already the transpose
    if (transpose)
      new DenseMatrix[Float](cols, rows, array)
    else
      // Transposing restores the rows as read: lines "1 2" and "3 4" give [[1,2],[3,4]].
      new DenseMatrix[Float](cols, rows, array).t
  }

  def loadVector(weights: Iterator[String], cols: Int): DenseVector[Float] = {
    val w = weights.next().split("\\s").map(_.toFloat)
    assert(w.length == cols, "Weight dimension invalid")
    new DenseVector[Float](w)
  }
}
