/*
 * Runs HZNLP with its shipped settings end to end: normalization, segmentation, POS tags, NER
 * JSON, company-name segmentation and organization matching.
 */
package com.pelvara.nlp

import org.junit.Assert._
import org.junit.Test

class HZNLPTest {
  private val nlp = new HZNLP()

  @Test
  def jobsFromShippedSettings(): Unit = {
    assertEquals("abc123,国家", nlp.normalize("ＡＢＣ１２３，國家"))
    val sentence = "王小明的头很痛"
    assertEquals(List("王小明", "的", "头", "很", "痛"), nlp.seg(sentence).toList)
    assertEquals(List("王小明" -> "NH", "的" -> "U", "头" -> "N", "很" -> "D", "痛" -> "A"), nlp.pos(sentence).toList)
    assertEquals("""{"ner_list":{"PERSON":["王小明"]}}""", nlp.nerJson(sentence))
    assertEquals(List("甲省" -> "M", "示例" -> "B", "实业" -> "E", "有限公司" -> "S"),
      nlp.companySegment("甲省示例实业有限公司").toList)
    val text = "招标人：样本信息科技有限公司，"
    // Spans are start inclusive, end exclusive: the name follows the four characters 招标人： and is
    // ten long, giving (4, 14).
    assertEquals(List((4, 14)), nlp.orgMatch(text).map(x => (x._1, x._2)).toList)
    assertEquals("""{"organization_list":["样本信息科技有限公司"]}""", nlp.orgMatchJson(text))
  }
}
