/*
 * Builds a matrix from the embedding columns named by the input indices, kept in input order.
 */
package com.pelvara.dnn

import breeze.linalg._

object Embedding {
  def lookup(embedding: DenseMatrix[Float], input: Array[Int]): DenseMatrix[Float] = {
    return embedding(::, input.toSeq).toDenseMatrix
  }
}
