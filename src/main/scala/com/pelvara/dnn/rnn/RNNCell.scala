/*
 * Runs one time step of LSTM and GRU recurrent cells on Float vectors with Breeze, and stacks such
 * cells into layers. Each cell's call takes an input and previous cell and hidden states, where
 * null means a zero state, and returns the output plus the next two states. loadWeights must run
 * before call, since every weight field starts as null. MultiRNNCell feeds each layer's output
 * into the next layer and packs the per-layer states into concatenated vectors.
 */
package com.pelvara.dnn.rnn

import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.numerics.sigmoid
import com.pelvara.dnn.{ActiveFunction, Active_tanh, ModelUtil}

/**
 * Base of the recurrent cells: call returns (output, new state_c, new state_m).
 */
abstract class RNNCell extends Serializable {

  /**
   * Width of each state vector; MultiRNNCell also uses it to slice the per-layer states.
   */
  var num_units: Int

  def call(input: DenseVector[Float], state_c: DenseVector[Float], state_m: DenseVector[Float]):
  (DenseVector[Float], DenseVector[Float], DenseVector[Float])
}

/**
 * @param use_peepholes Whether to use peephole connections or not.
 */
class LSTMCell(var num_units: Int,
               use_peepholes: Boolean = true,
               forget_bias: Float = 1.0f,
               active: ActiveFunction = new Active_tanh) extends RNNCell {

  private var weight: DenseMatrix[Float] = null
  private var bias: DenseVector[Float] = null

  private var w_f_diag: DenseVector[Float] = null
  private var w_i_diag: DenseVector[Float] = null
  private var w_o_diag: DenseVector[Float] = null

  /**
   * Reads from the shared iterator in a fixed order: the kernel, then the bias, then three
   * peephole vectors only when use_peepholes is set. That order must match the order in which the
   * weights were written.
   */
  def loadWeights(weights: Iterator[String], inputSize: Int): this.type = {
    weight = ModelUtil.loadMatrix(weights, inputSize + num_units, num_units * 4, transpose = true)
    bias = ModelUtil.loadVector(weights, num_units * 4)
    if (use_peepholes) {
      w_f_diag = ModelUtil.loadVector(weights, num_units)
      w_i_diag = ModelUtil.loadVector(weights, num_units)
      w_o_diag = ModelUtil.loadVector(weights, num_units)
    }
    this
  }

  override def call(input: DenseVector[Float], state_c: DenseVector[Float], state_m: DenseVector[Float]):
  (DenseVector[Float], DenseVector[Float], DenseVector[Float]) = {
    val prev_c: DenseVector[Float] = if (state_c == null) DenseVector.zeros[Float](num_units) else state_c
    val prev_m: DenseVector[Float] = if (state_m == null) DenseVector.zeros[Float](num_units) else state_m

    // Gate pre-activations come from weight times [input; prev_m] plus bias, in four
    // num_units-wide blocks i, j, f, o. With num_units = 3, f occupies indices 6 to 8.
    val lstm_v: DenseVector[Float] = (weight * DenseVector.vertcat(input, prev_m).asDenseMatrix.t).toDenseVector + bias
    val i = lstm_v.slice(0, num_units)
    val j = lstm_v.slice(num_units, num_units * 2)
    val f = lstm_v.slice(num_units * 2, num_units * 3)
    val o = lstm_v.slice(num_units * 3, num_units * 4)

    val c = if (use_peepholes) {
      // forget_bias is added before the sigmoid, which biases the forget gate toward keeping
      // prev_c. The peephole vectors scale prev_c element-wise into the forget and input gates.
      sigmoid(prev_c *:* w_f_diag + f + forget_bias) *:* prev_c + sigmoid(prev_c *:* w_i_diag + i) *:* active.eval(j)
    } else {
      sigmoid(f + forget_bias) *:* prev_c + sigmoid(i) *:* active.eval(j)
    }
    val m = if (use_peepholes) {
      // The output gate's peephole looks at the new c, not prev_c. The hidden output m is returned
      // both as the output and as state_m.
      sigmoid(c *:* w_o_diag + o) *:* active.eval(c)
    } else {
      sigmoid(o) *:* active.eval(c)
    }
    (m, c, m)
  }
}

class GRUCell(var num_units: Int,
              active: ActiveFunction = new Active_tanh) extends RNNCell {

  private var weight: DenseMatrix[Float] = null
  private var bias: DenseVector[Float] = null

  private var weight2: DenseMatrix[Float] = null
  private var bias2: DenseVector[Float] = null

  def loadWeights(weights: Iterator[String], inputSize: Int): this.type = {
    // The first kernel yields the reset and update gates; the second yields the candidate from the
    // input and the reset-scaled state.
    weight = ModelUtil.loadMatrix(weights, inputSize + num_units, num_units * 2, transpose = true)
    bias = ModelUtil.loadVector(weights, num_units * 2)

    weight2 = ModelUtil.loadMatrix(weights, inputSize + num_units, num_units, transpose = true)
    bias2 = ModelUtil.loadVector(weights, num_units)
    this
  }

  override def call(input: DenseVector[Float], state_c: DenseVector[Float], state_m: DenseVector[Float]) = {
    // Only state_c carries the GRU state; state_m is ignored.
    val prev_c: DenseVector[Float] = if (state_c == null) DenseVector.zeros[Float](num_units) else state_c

    val gru_v = (weight * DenseVector.vertcat(input, prev_c).asDenseMatrix.t).toDenseVector + bias
    val r = sigmoid(gru_v.slice(0, num_units))
    val u = sigmoid(gru_v.slice(num_units, num_units * 2))

    val candidate = (weight2 * DenseVector.vertcat(input, r *:* prev_c).asDenseMatrix.t).toDenseVector + bias2
    val c = active.eval(candidate)

    // An update gate near 1 keeps the old state. With u = 0.75, prev_c = 2 and c = 0, new_h is
    // 1.5.
    val new_h = u *:* prev_c + (1.0f - u) *:* c
    (new_h, new_h, new_h)
  }
}

class MultiRNNCell(cells: Array[RNNCell]) extends RNNCell {
  assert(cells.nonEmpty)

  val size = cells.length
  /**
   * Assumes every cell has the first cell's num_units, because the state slicing below relies on
   * it.
   */
  override var num_units = cells(0).num_units

  override def call(input: DenseVector[Float], state_c: DenseVector[Float], state_m: DenseVector[Float]):
  (DenseVector[Float], DenseVector[Float], DenseVector[Float]) = {
    // A single cell gets the states unsliced.
    if (size == 1) {
      cells(0).call(input, state_c, state_m)
    } else {
      val cur_c = DenseVector.zeros[Float](num_units * size)
      val cur_m = DenseVector.zeros[Float](num_units * size)
      var cur_inp = input
      for (i <- cells.indices) {
        // Layer i owns slice [i*n, (i+1)*n), so with n = 4, layer 1 uses indices 4 to 7.
        val range = i * num_units until i * num_units + num_units
        // A null state stays null for each layer, so each cell zero-fills its own state.
        val prev_c = if (state_c == null) null else state_c(range)
        val prev_m = if (state_m == null) null else state_m(range)
        val (out, c, m) = cells(i).call(cur_inp, prev_c, prev_m)
        cur_inp = out
        cur_c(range) := c
        cur_m(range) := m
      }
      (cur_inp, cur_c, cur_m)
    }
  }
}
