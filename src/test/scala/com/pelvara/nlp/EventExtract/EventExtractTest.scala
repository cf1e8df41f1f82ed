/*
 * Tests event extraction through HZNLP's bid extractor, including its survival of Java
 * serialization. It also checks choosing one event by key, and Bid turning amounts into numbers
 * and merging them with table fields. The last test has Event.load read a hand-written config of
 * variables, triggers and per-attribute options.
 */
package com.pelvara.nlp.EventExtract

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, ObjectInputStream, ObjectOutputStream}
import java.nio.file.Files

import com.pelvara.nlp.HZNLP
import org.junit.Assert._
import org.junit.Test

class EventExtractTest {
  /**
   * Lazy, so the models load only in tests that touch nlp; the judgment and config tests never do.
   */
  private lazy val nlp = new HZNLP()
  private val bidText = "代理人：样本信息科技（某市）有限公司，招标人：样本信息科技有限公司，中标机构1为：丙丁医疗器械有限公司，" +
    "中标机构2为：戊己软件有限公司，中标金额是人民币580.2万元，中标日期：2017.1.1"

  @Test
  def eventExtractFindsBidPartiesThroughNer(): Unit = {
    assertEquals("""{"招中标":{"招标机构":["样本信息科技有限公司"],"代理机构":["样本信息科技（某市）有限公司"],""" +
      """"中标机构":["丙丁医疗器械有限公司","戊己软件有限公司"],"中标金额":["人民币580.2万元"]}}""", nlp.eventExtract(bidText))
    // Text with no bid parties yields an empty JSON object, not an event holding empty lists.
    assertEquals("{}", nlp.eventExtract("王小明的头很痛"))
    // the extractor ships to workers by Java serialization, its events and attributes with it
    val bytes = new ByteArrayOutputStream()
    new ObjectOutputStream(bytes).writeObject(nlp.eventExtractor)
    val shipped = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[Extractor]
    // The deserialized copy must give the same JSON as the live one, so the events and attributes
    // travel inside the Extractor.
    assertEquals(nlp.eventExtract(bidText), shipped.extractJson(bidText))
  }

  @Test
  def extractorPicksTheJudgmentEventByKey(): Unit = {
    val extractor = Extractor.load("conf/wenshu.event")
    val text = "甘肃省兰州市中级人民法院 民事判决书 （2015）兰民二初字第231号 申请人甘肃银龙房地产开发有限责任公司，住所地城关区。" +
      "被申请人兰州市二建集团有限公司，住所地七里河区。被申请人兰州伊真置业有限公司，住所地七里河区。二〇一六年一月十八日"
    assertEquals("""{"民事判决":{"案号":["（2015）兰民二初字第231号"],"法院":["甘肃省兰州市中级人民法院"],""" +
      """"申请人":["甘肃银龙房地产开发有限责任公司"],"被申请人":["兰州市二建集团有限公司","兰州伊真置业有限公司"],""" +
      """"判决日期":["二〇一六年一月十八日"]}}""", extractor.extractJson(text, "民事判决"))
    // Naming another event key limits extraction to that event, so the judgment text yields {}.
    assertEquals("{}", extractor.extractJson(text, "招中标"))
  }

  @Test
  def bidAmountsBecomeNumbersAndMergeWithTables(): Unit = {
    val res = Bid.parse_text_local(bidText, Extractor.load("conf/bid.event", nlp))
    // 580.2万元 becomes 580.2 × 10000 = 5802000.0, with the currency words dropped.
    assertTrue(res, res.contains(""""中标金额":[5802000.0]"""))
    val txt = """{"招中标":{"招标机构":["甲公司"],"中标机构":["乙公司"],"中标金额":[5802000.0]}}"""
    val table = """{"招标机构":[""],"代理机构":["丁公司"],"中标机构":["乙公司","戊公司"],"预算金额":["600万元"],"中标金额":[""]}"""
    // The table supplies fields the text lacks (代理机构, 预算金额) and the winners 乙公司 and 戊公司. Its empty
    // strings leave 甲公司 and 5802000.0 from the text, and candidate, found in neither, comes out
    // empty.
    assertEquals("""{"publish_entity":["甲公司"],"agent":["丁公司"],"win_entity":["乙公司","戊公司"],""" +
      """"candidate":[],"budget":"600万元","win_money":"5802000.0"}""", Bid.merge(txt, table))
  }

  @Test
  def loadReadsVariablesMatchOneTriggersAndProperties(): Unit = {
    val file = new File(Files.createTempDirectory("event").toFile, "test.event")
    Files.write(file.toPath, Seq(
      "# comment", "event: 甲", "removeduplicate: true", "trigger: 合同,签订", "reg: 签约\\d+",
      "attribute: 金额", "$num = \\d+", "(${num})元", "attribute: 日期", "matchone: false", "(\\d+)日",
      "event: 乙", "trigger: 付款", "attribute: 人", "(王\\S)").mkString("\n").getBytes("UTF-8"))
    // Lines starting with # are skipped. event: opens an event and attribute: opens an attribute
    // in it. $name = regex defines a variable used as ${name}, and bare lines are regexes of the
    // current attribute.
    val events = Event.load(file.getPath)
    assertEquals(Set("甲", "乙"), events.keySet)
    val e = events("甲")
    assertTrue(e.removeDuplicate)
    // Both comma-listed words must appear, so 签订了协议 fails for lack of 合同, while the reg: line is
    // an alternative trigger that 签约12 meets.
    assertTrue(e.trigger("签订了合同"))
    assertFalse(e.trigger("签订了协议"))
    assertTrue(e.trigger("签约12"))
    // 金额 keeps only its first match (5, not 6). matchone: false keeps every date, and
    // removeduplicate drops the second 3, giving 3 and 4.
    assertEquals(List("金额" -> List("5"), "日期" -> List("3", "4")),
      e.extract("5元6元3日4日3日").map(x => x._1.name -> x._2.toList).toList)
    val extractor = new Extractor(events)
    assertEquals("{}", extractor.extractJson("签订了协议"))
    // Only the triggered event appears: 付款 fires 乙, while 甲's triggers are absent.
    assertEquals("""{"乙":{"人":["王五"]}}""", extractor.extractJson("王五付款"))
  }
}
