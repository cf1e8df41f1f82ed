package com.pelvara.nlp.entitylink

import com.pelvara.nlp.HZNLP
import org.junit.Assert._
import org.junit.Test

class EntityLinkerTest {
  private val nlp = new HZNLP()

  @Test
  def linksTrieHitsAndNerOrganizations(): Unit = {
    val links = nlp.entityLink("星联软件与青岚医疗、远山软件开发有限公司签约").map(x => x._1 -> (x._2, x._3)).toMap
    assertEquals(3, links.size)
    assertEquals((1.0, "_TRIE"), links("远山软件开发有限公司"))
    // the short name links to its best full name, kept with its score and mention
    val (score, mention) = links("南城星联软件科技有限公司")
    assertEquals(0.578, score, 0.001)
    assertEquals("星联软件", mention)
    // its only candidate scores under elMinScore, so the mention keeps the default score
    assertEquals((0.8, "_NER"), links("青岚医疗"))
    assertEquals("""{"entitylink":{"南城星联软件科技有限公司":{"mention":"星联软件","score":"0.578162664416124"}}}""",
      nlp.entityLinkJson("星联软件"))
  }
}
