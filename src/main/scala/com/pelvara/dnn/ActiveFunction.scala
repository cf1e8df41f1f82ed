/*
 * Element-wise tanh or sigmoid over Float vectors, picked by subclass and applied through the
 * shared eval method.
 */
package com.pelvara.dnn

import breeze.linalg.DenseVector
import breeze.numerics.{tanh, sigmoid}

abstract class ActiveFunction extends Serializable {
  def eval(input: DenseVector[Float]) : DenseVector[Float]
}

class Active_tanh extends ActiveFunction {
  /**
   * The explicit type arguments make Breeze return a new DenseVector holding tanh of each element.
   */
  override def eval(input: DenseVector[Float]): DenseVector[Float] = tanh[DenseVector[Float], DenseVector[Float]](input)
}

class Active_sigmoid extends ActiveFunction {
  override def eval(input: DenseVector[Float]): DenseVector[Float] = sigmoid[DenseVector[Float], DenseVector[Float]](input)
}
