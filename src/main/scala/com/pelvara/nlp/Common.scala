package com.pelvara.nlp

/**
 * Word segmentation tag strings; Entity_Other is the entity tag for everything else.
 */
object Common extends Serializable {
  val WordSeg_B = "B"  // begin
  val WordSeg_I = "I"  // in
  val WordSeg_E = "E"  // end
  val WordSeg_S = "S"  // single

  val Entity_Other = "O"
}
