/*
 * Tests Preprocess: the items recognizers find and the tags they write, and extra item types
 * loaded from property files. It also covers turning tag arrays into segments and typed entities,
 * merging preset tags into NER output, and writing entity lists as JSON.
 */
package com.pelvara.nlp

import java.io.File
import java.nio.file.Files

import com.pelvara.nlp.recognize.{Item, Recognizer}
import org.junit.Assert._
import org.junit.Test

class PreprocessTest {
  private val process = Preprocess.getInstance("conf/Preprocess.properties")

  @Test
  def recognizeKeepsEarlierItemsAndLabelsTheirSpans(): Unit = {
    // The input mixes full-width （ with ASCII ), and normalize makes the ( at 29 half-width before
    // recognition.
    val sentence = process.normalize("王教授、王小明于2017年1月1日付款人民币580.2万元（星联软件)!兰州市中级人民法院")
    val (tags, items) = process.recognize(sentence)
    // Items may overlap: the decimal point at 25 is its own punctuation item inside the currency
    // span 19 to 29.
    assertEquals(Set((0, 3, "person"), (3, 4, "punctuation"), (4, 7, "person"), (8, 17, "date"),
      (19, 29, "currency"), (25, 26, "punctuation"), (29, 30, "punctuation"), (30, 34, "organization"), (34, 36, "punctuation"),
      (36, 45, "COURT")), items.map(i => (i.start, i.end, Item.getName(i.id))).toSet)
    // the digits inside the date and the amount lose to the earlier items; only the ends decide
    assertEquals(List("B_date", "I_date"), tags.slice(8, 10).toList)
    // 付款 at 17 and 18 belongs to no item, so it stays #.
    assertEquals(List("#", "#", "B_currency"), tags.slice(17, 20).toList)
    // The decimal point at 25 is a punctuation item, yet it keeps I_currency.
    assertEquals("I_currency", tags(25))
    // The adjacent ) and ! form a single punctuation item, tagged as one B/E span.
    assertEquals(List("B_punctuation", "E_punctuation"), tags.slice(34, 36).toList)
    // Type_Seg tags carry no type names: the ( at 29 is S and 星联软件 is B I I E.
    assertEquals(List("S", "B", "I", "I", "E"), process.recognize(sentence, Preprocess.Type_Seg)._1.slice(29, 34).toList)
    // Type_Pos names the span by a POS-style tag, NI for this organization.
    assertEquals(List("B_NI", "I_NI", "I_NI", "E_NI"), process.recognize("星联软件", Preprocess.Type_Pos)._1.toList)
    // 元 then the currency name keeps the name in the amount
    assertEquals(List(Item(2, 9, Item.CURRENCY)), Recognizer.currencyRecognizer.recognize("付款100元人民币").toList)
  }

  @Test
  def extraItemsUpdateTheNewestItemType(): Unit = {
    val dir = Files.createTempDirectory("items").toFile
    // Writes an items file defining type newest with the given regex. It also writes a properties
    // file with an empty Recognizer and ExtraItems pointing at that file, and returns the
    // properties path.
    def conf(name: String, regex: String): String = {
      val items = new File(dir, name + ".items")
      Files.write(items.toPath, s"newest_name=newest\nnewest_regex=$regex".getBytes("UTF-8"))
      val file = new File(dir, name + ".properties")
      Files.write(file.toPath, s"Recognizer=\nExtraItems=${items.getPath}".getBytes("UTF-8"))
      file.getPath
    }
    def found(p: Preprocess) = p.recognize("ab")._2.map(i => (i.start, i.end, Item.getName(i.id))).toList
    // Regex a on ab finds (0, 1), and the name reads back in upper case.
    assertEquals(List((0, 1, "NEWEST")), found(Preprocess.getInstance(conf("first", "a"))))
    // the type registered last is updated, not registered again with its old recognizer
    assertEquals(List((1, 2, "NEWEST")), found(Preprocess.getInstance(conf("second", "b"))))
  }

  @Test
  def segmentsAndEntityTypesFromTags(): Unit = {
    assertEquals(List("ab", "c", "de"), Preprocess.getSegments("abcde", Array("B", "E", "S", "B", "I")).toList)
    // Consecutive O tags merge into one entity, 的头, and B_A I_A closes at the end as 很痛.
    assertEquals(List("王小明" -> "PERSON", "的头" -> "O", "很痛" -> "A"),
      Preprocess.getEntityTypes("王小明的头很痛", Array("B_PERSON", "I_PERSON", "E_PERSON", "O", "O", "B_A", "I_A")).toList)
    // Text beyond the tags is dropped: two tags over 王小明 give 王小.
    assertEquals(List("王小" -> "PERSON"), Preprocess.getEntityTypes("王小明", Array("B_PERSON", "I_PERSON")).toList)
  }

  @Test
  def nerPostProcessTakesPresetTagsOnlyWhereTheModelSawNothing(): Unit = {
    val items = Array(Item(0, 2, Item.PERSON), Item(2, 4, Item.DIGIT), Item(4, 6, Item.LOCATION), Item(6, 9, Item.PERSON))
    val preTags = Array("B_person", "E_person", "B_digit", "E_digit", "B_location", "E_location", "#", "#")
    val tags = Array("O", "O", "B_DIGIT", "E_DIGIT", "B_ORGANIZATION", "E_ORGANIZATION", "O", "O")
    // Preset tags win only where the model said O, so 0 to 1 take B_person E_person. The model's
    // DIGIT and ORGANIZATION at 2 to 5 stay, and # at 6 to 7 leaves O.
    assertEquals(List("B_person", "E_person", "B_digit", "E_digit", "B_ORGANIZATION", "E_ORGANIZATION", "O", "O"),
      Preprocess.nerPostProcess(items, tags, preTags).toList)
  }

  @Test
  def decodeEntityListDropsOtherTagsAndRepeats(): Unit = {
    val entities = Array("王小明" -> "PERSON", "的" -> "O", "," -> "PUNCTUATION", "x" -> "#", "王小明" -> "PERSON")
    // O, PUNCTUATION and # entities are dropped, and the repeated 王小明 appears once under the key
    // t.
    assertEquals("""{"t":{"PERSON":["王小明"]}}""", Preprocess.decodeEntityList(entities, "t"))
  }
}
