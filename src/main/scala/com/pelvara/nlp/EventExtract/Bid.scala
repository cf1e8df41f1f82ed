/*
 * Extracts bid and tender event fields from Chinese text. preprocess strips newlines and tabs, an
 * Extractor turns the text into JSON, and deal_with_money rewrites the budget and winning-amount
 * arrays under "招中标" as numbers using find_money. merge reads that rule JSON and a table JSON as
 * BidEntity values and builds one flat JSON with English keys. main runs the text path on a sample
 * sentence.
 */
package com.pelvara.nlp.EventExtract

import java.util.regex.Pattern

import org.json4s.JsonAST.JObject
import org.json4s._
import org.json4s.jackson.JsonMethods._
import org.json4s.JsonDSL._

import scala.collection.mutable.ListBuffer

/**
  * 招投标事件抽取
  */
object Bid {

  private val entityMatcher = Pattern.compile("%[a-zA-Z_]+_\\d+%").matcher("")

  /**
   * Order matters because the loop in find_money stops at the first unit found, so "十万" must be
   * checked before "万". Likewise "万亿" must come before "亿".
   */
  private val money_b = Array("十万" -> 100000.0, "百万" -> 1000000.0, "千万" -> 10000000.0, "十亿" -> 1000000000.0, "百亿" -> 10000000000.0, "千亿" -> 100000000000.0,
    "万亿" -> 1000000000000.0, "亿" -> 100000000.0, "万" -> 10000.0)

  implicit val formats: DefaultFormats.type = DefaultFormats

  /**
   * Before taking the first run of digits and dots, it drops commas and whitespace, runs of three
   * or more spelled-out numerals, numbers followed by % or 号, and bracketed numbers. It returns 0
   * when no such run exists.
   */
  private def find_money(x: String) = {
    var str = x.replaceAll("[,\\s]", "")
    str = str.replaceAll("[壹贰叁肆伍陆柒捌玖拾佰仟万萬亿]{3,}", "")
    str = str.replaceAll("[\\d.]+[%号]", "")
    str = str.replaceAll("\\[[\\d.]+\\]", "")
    val p = Pattern.compile("([\\d.]+)")
    val m = p.matcher(str)
    if (m.find && m.groupCount == 1) {
      var money: Double = 0
      try {
        money = m.group(1).toDouble
      }
      catch {
        // A run that does not parse, such as "1.2.3", leaves the amount at 0.
        case e: Throwable =>
      }
      var flag: Boolean = true

      // For example, in "580.2万元" no listed unit appears until "万", so 580.2 becomes 5802000.0.
      for (i <- money_b.indices if flag == true) {
        if (str.contains(money_b(i)._1)) {
          money = money * money_b(i)._2
          flag = false
        }
      }
      money
    } else 0
  }

  private def preprocess(line: String): String = {
    line.replace("\n", "").replace("\t", "")
  }

  private def deal_with_money(line: String): String = {
    var json_obj = parse(line)
    var bid_obj = json_obj \ "招中标"
    var budget_tmp = bid_obj \ "预算金额"
    var money_tmp = bid_obj \ "中标金额"
    // A missing field gives JNothing, whose values is None, so that field is left untouched.
    if (budget_tmp.values != None) {
      budget_tmp = budget_tmp.asInstanceOf[JArray].values.map { x => find_money(x.toString) }
    }
    if (money_tmp.values != None) {
      money_tmp = money_tmp.asInstanceOf[JArray].values.map { x => find_money(x.toString) }
    }
    // This puts the numeric arrays back in place of the original strings.
    bid_obj = bid_obj.transformField {
      case ("预算金额", _) => ("预算金额", budget_tmp)
      case ("中标金额", _) => ("中标金额", money_tmp)
    }
    json_obj = json_obj.transformField { case ("招中标", _) => ("招中标", bid_obj) }
    compact(render(json_obj))
  }

  def parse_text_local(line: String, extractor: Extractor): String = {
    val content: String = preprocess(line)
    val res = extractor.extractJson(content)
    deal_with_money(res)
  }

  case class BidEntity(招标机构: List[String], 代理机构: List[String], 中标机构: List[String],
                       候选机构: List[String], 预算金额: List[String], 中标金额: List[String])

  def merge(txt_json: String, table_json: String): String = {
    //解析规则和表格的json合并输出总json
    val txt_obj = parse(txt_json) \ "招中标"
    val table_obj = parse(table_json)

    //解析成class对象
    val txt_entity = txt_obj.extract[BidEntity]
    val table_entity = table_obj.extract[BidEntity]

    //规则_表格融合
    var publish_entity = ListBuffer[String]().toList
    var agent = ListBuffer[String]().toList
    var win_entity = ListBuffer[String]().toList
    var candidate = ListBuffer[String]().toList
    var budget = ""
    var win_money = ""

    // The table value wins only when its list is non-empty and its first entry is not "".
    // Otherwise the text value is used, and empty strings are removed afterwards.
    if (!table_entity.招标机构.isEmpty) {
      table_entity.招标机构.head match {
        case "" => publish_entity = txt_entity.招标机构
        case _ => publish_entity = table_entity.招标机构
      }
    } else {
      publish_entity = txt_entity.招标机构
    }
    publish_entity = publish_entity.filter(_ != "")

    if (!table_entity.代理机构.isEmpty) {
      table_entity.代理机构.head match {
        case "" => agent = txt_entity.代理机构
        case _ => agent = table_entity.代理机构
      }
    } else {
      agent = txt_entity.代理机构
    }
    agent = agent.filter(_ != "")

    // A set union removes duplicates between the two sources, but the resulting order is not
    // fixed.
    win_entity = (table_entity.中标机构.toSet ++ txt_entity.中标机构.toSet).filter(_ != "").toList
    candidate = (table_entity.候选机构.toSet ++ txt_entity.候选机构.toSet).filter(_ != "").toList

    // The fallback order is a non-empty table head, then the text head, then a table head that is
    // "". If both lists are empty, the value stays "".
    if (!table_entity.预算金额.isEmpty && table_entity.预算金额.head != "") {
      budget = table_entity.预算金额.head
    } else if (txt_entity.预算金额.nonEmpty) {
      budget = txt_entity.预算金额.head
    } else if (table_entity.预算金额.nonEmpty) {
      budget = table_entity.预算金额.head
    }
    if (!table_entity.中标金额.isEmpty && table_entity.中标金额.head != "") {
      win_money = table_entity.中标金额.head
    } else if (txt_entity.中标金额.nonEmpty) {
      win_money = txt_entity.中标金额.head
    } else if (table_entity.中标金额.nonEmpty) {
      win_money = table_entity.中标金额.head
    }

    var json = JObject()
    json ~= ("publish_entity" -> publish_entity)
    json ~= ("agent" -> agent)
    json ~= ("win_entity" -> win_entity)
    json ~= ("candidate" -> candidate)
    json ~= ("budget" -> budget)
    json ~= ("win_money" -> win_money)

    compact(render(json))
  }

  def main(args: Array[String]): Unit = {

    val str = "代理人：星河信息服务（上海）有限公司，招标人：星河信息服务有限公司，中标机构1为：青岚医疗器械有限公司，中标机构2为：远山软件开发有限公司，中标金额是人民币580.2万元，中标日期：2017.1.1"
    // The path is relative to the working directory.
    val extractor = Extractor.load("conf/bid.event")

    val res = parse_text_local(str, extractor)
    println(res)
  }

}
