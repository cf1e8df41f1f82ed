/*
 * Stand-in for the darts-clone-java builder classes that DoubleArrayClone.build calls; that
 * library is served by no registry. It hands the work on to com.worksap.nlp:jdartsclone, a
 * darts-clone port whose units are the ones DoubleArrayClone decodes.
 */
package jp.dartsclone.details

import java.nio.ByteOrder

import com.worksap.nlp.dartsclone.details.{DoubleArrayBuilder => WorksDoubleArrayBuilder, KeySet}

/**
 * Sorted keys with their values; null values mean ids 0..n-1.
 */
class Keyset(keys: Array[Array[Byte]], values: Array[Int]) {
  private[details] val keySet = new KeySet(keys, values)
}

class DoubleArrayBuilder {
  private val builder = new WorksDoubleArrayBuilder(null)

  def build(keyset: Keyset): Unit = builder.build(keyset.keySet)

  def copy(): Array[Int] = {
    val units = builder.copy().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
    val array = new Array[Int](units.remaining())
    units.get(array)
    array
  }
}
