package com.pelvara.nlp.string

import java.io.File

import org.junit.Assert._
import org.junit.Test

class CostSimilarityTest {
  private val sim = new CostSimilarity().buildCostMap(Seq("甲有限公司", "乙有限公司", "丙有限公司", "甲 乙"))

  @Test
  def similarityWeighsCharactersByRarity(): Unit = {
    assertEquals(1.0, sim.compare("甲有限公司", "甲有限公司"), 0)
    assertEquals(1.0, sim.compare("", null), 0)
    assertEquals(0.0, sim.compare("甲", ""), 0)
    assertEquals(0.0, sim.compare(null, "甲"), 0)
    // losing the common 有 costs less than losing the rare 丙
    assertTrue(sim.compare("有丙", "丙") > sim.compare("有丙", "有"))
    // an unseen character costs as much as the rarest one
    assertEquals(sim.compare("有丙", "有"), sim.compare("有丁", "有"), 1e-12)
  }

  @Test
  def loadMapReadsWhatSaveCostMapWrote(): Unit = {
    val file = File.createTempFile("char_cost", ".utf8")
    sim.saveCostMap(file.getPath)
    val loaded = new CostSimilarity().loadMap(file.getPath)
    // the space of "甲 乙" is a character of the map too
    for ((a, b) <- Seq("有丙" -> "丙", "甲有限公司" -> "乙公司", "有丁" -> "有", "甲 乙" -> "甲乙"))
      assertEquals(sim.compare(a, b), loaded.compare(a, b), 1e-9)
  }
}
