/*
 * Checks HZNLP's dependency output on tagged words: JSON triples of relation, governor and
 * dependent as word_index, an empty list for empty input, and the model's plain-string form.
 */
package com.pelvara.nlp.stanford

import com.pelvara.nlp.HZNLP
import org.junit.Assert._
import org.junit.Test

class NNDepTest {
  private val nlp = new HZNLP()

  @Test
  def dependencyJsonParsesTheTaggedWords(): Unit = {
    assertEquals("""{"dep_list":[["assmod","头_3","王小明_1"],["assm","王小明_1","的_2"],["nsubj","痛_5","头_3"],""" +
      """["advmod","痛_5","很_4"],["root","Root_0","痛_5"]]}""", nlp.dependencyJson("王小明的头很痛"))
    assertEquals("""{"dep_list":[]}""", nlp.dependencyJson(""))
    assertEquals("nn(赵某_2 | 被告_1), nsubj(支付_3 | 赵某_2), root(Root_0 | 支付_3), nn(代理费_5 | 律师_4), dobj(支付_3 | 代理费_5),",
      nlp.depModel.getDependencyString(nlp.pos("被告赵某支付律师代理费")))
  }
}
