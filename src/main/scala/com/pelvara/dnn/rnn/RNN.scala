/*
 * Runs stacked bidirectional recurrent layers over a matrix with one column per time step; each
 * layer's output feeds the next, with forward outputs stacked above backward outputs in each
 * column.
 */
package com.pelvara.dnn.rnn

import breeze.linalg.{DenseMatrix, DenseVector}

object RNN {
  def stack_bidirectional_dynamic_rnn(cells_fw: Array[RNNCell], cells_bw: Array[RNNCell], inputs: DenseMatrix[Float]): DenseMatrix[Float] = {
    var data: DenseMatrix[Float] = inputs
    // Pairs are taken by cells_bw indices, so cells_fw needs at least as many cells.
    for (i <- cells_bw.indices) {
      data = bidirectional_dynamic_rnn(cells_fw(i), cells_bw(i), data)
    }
    data
  }

  def bidirectional_dynamic_rnn(cells_fw: RNNCell, cells_bw: RNNCell, inputs: DenseMatrix[Float]): DenseMatrix[Float] = {
    val size = inputs.cols
    // With 4 forward and 3 backward units, each column gets 7 rows.
    val output = DenseMatrix.zeros[Float](cells_fw.num_units + cells_bw.num_units, size)

    var c_prev_fw:DenseVector[Float] = null
    var m_prev_fw:DenseVector[Float] = null
    for (i <- 0 until size) {
      val (out, c, m) = cells_fw.call(inputs(::, i), c_prev_fw, m_prev_fw)
      output(0 until cells_fw.num_units, i) := out
      c_prev_fw = c
      m_prev_fw = m
    }

    var c_prev_bw:DenseVector[Float] = null
    var m_prev_bw:DenseVector[Float] = null
    // Columns are visited last to first but written at their own index, keeping both halves
    // aligned in time.
    for (i <- Range(size - 1, -1, -1)) {
      val (out, c, m) = cells_bw.call(inputs(::, i), c_prev_bw, m_prev_bw)
      output(cells_fw.num_units until (cells_fw.num_units + cells_bw.num_units), i) := out
      c_prev_bw = c
      m_prev_bw = m
    }
    output
  }
}
