/*
 * Wraps a set of Chinese text tools behind one serializable object: sequence-tagging models for
 * segmentation, part-of-speech, NER and company-name splitting, a dependency parser, an
 * organisation-name trie, an entity linker and an event extractor. Construction reads one
 * properties file and loads each component, and a component whose path setting is empty stays
 * null. Most public methods check for that null and return an empty or rule-only result. Text
 * flows through preprocess (normalize, then rule recognition) into a model's decode, then into
 * Preprocess helpers that turn tags into words or (text, type) pairs. The Json variants render
 * those results with the json4s DSL.
 */
package com.pelvara.nlp

import java.util.Properties

import com.pelvara.dnn.BiLSTM_CRF
import com.pelvara.nlp.EventExtract.Event
import com.pelvara.nlp.entitylink.EntityLinker
import com.pelvara.nlp.recognize.Item
import com.pelvara.nlp.stanford.NNDep
import com.pelvara.nlp.string.ChineseStringUtil
import com.pelvara.nlp.trie.{DATrie, DoubleArrayClone, DoubleArrayTrie}
import com.pelvara.nlp.util.BaseUtils
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

import scala.collection.mutable

/**
 * NLP标注工具
 */
class HZNLP extends Serializable {
  /**
   * Every path below comes from this file. A missing key falls back to the default shown, and the
   * model keys default to empty, which leaves the matching model unloaded.
   */
  private val prop: Properties = BaseUtils.getProperty("conf/NLPProcess.properties")
  private val _preprocessFile = prop.getProperty("PreprocessFile", "conf/Preprocess.properties")
  private val _elConfFile = prop.getProperty("EntityLinkConfigFile", "conf/entitylinker.properties")
  private val _nerModelFile = prop.getProperty("NerModel", "")
  private val _segModelFile = prop.getProperty("SegModel", "")
  private val _posModelFile = prop.getProperty("PosModel", "")
  private val _depModelFile = prop.getProperty("DepModel", "")
  private val _companyModelFile = prop.getProperty("CompanyModel", "")
  private val _orgDict = prop.getProperty("OrganizationDict", "source/company_dat")

  // 神经网络模型
  val nerModel: BiLSTM_CRF = if (_nerModelFile.isEmpty) null else BiLSTM_CRF(_nerModelFile)
  val companyModel: BiLSTM_CRF = if (_companyModelFile.isEmpty) null else BiLSTM_CRF(_companyModelFile)
  val segModel: BiLSTM_CRF = if (_segModelFile.isEmpty) null else BiLSTM_CRF(_segModelFile)
  val posModel: BiLSTM_CRF = if (_posModelFile.isEmpty) null else BiLSTM_CRF(_posModelFile)
  /**
   * The parser is loaded only when the POS model path is set as well, because dependencyJson feeds
   * it the pairs produced by pos.
   */
  val depModel: NNDep = if (_posModelFile.isEmpty || _depModelFile.isEmpty) null
    else new NNDep(stanford.nndep.DependencyParser.loadFromModelFile(_depModelFile))

  // 前处理
  val process = Preprocess.getInstance(_preprocessFile)

  // 实体链接
  val entityLinker = new EntityLinker(_elConfFile)

  // Trie树，加载机构、公司名
  var orgMatcher: DATrie = {
    // The dictionary format is chosen from the file-name suffix. Any suffix other than "dat" or
    // "dac" leaves orgMatcher null, so orgMatch, orgMatchStr and the trie step of entityLink
    // return nothing.
    if (_orgDict.endsWith("dat"))
      new DoubleArrayTrie()
    else if (_orgDict.endsWith("dac"))
      new DoubleArrayClone()
    else
      null
  }
  // A failed open prints the stack trace and leaves orgMatcher null, as an unknown suffix does.
  if (orgMatcher != null && !_orgDict.isEmpty){
    try {
      orgMatcher.open(_orgDict)
    } catch {
      case e: Throwable => e.printStackTrace(); orgMatcher = null
    }
  }

  // 事件抽取模板
  val eventExtractor = {
    val events = new mutable.HashMap[String, Event]()
    // The setting is a list of file names split on commas or semicolons, with empty pieces
    // dropped, so "a.conf;;b.conf" loads two files. All events merge into one map, so a later file
    // replaces an earlier event with the same key.
    val confFiles = prop.getProperty("EventExtractConf", "").split("[,;]").filter(_.length > 0)
    confFiles.foreach{file =>
      try {
        events ++= Event.load(file)
      } catch {
        // A file that fails to load is only logged, and the remaining files still load.
        case e: Throwable => e.printStackTrace()
      }
    }
    // The extractor receives this instance along with the merged event map.
    new EventExtract.Extractor(events.toMap, this)
  }

  /**
   * 前处理
   * @param sentence：语句
   * @param t：类型
   * @return
   */
  private def preprocess(sentence: String, t: Int): (String, Array[String], Array[Item]) = {
    // Recognition runs on the normalized string, so the returned tags and items line up with
    // strNorm and not with the raw input.
    val strNorm = process.normalize(sentence)
    val (tags, items) = process.recognize(strNorm, t)
    (strNorm, tags, items)
  }

  /**
   * 文本标准化：数字、字母、标点符号全角转半角，英文字母大写转小写，繁体转简体
   * @param sentence
   * @return
   */
  def normalize(sentence: String): String = process.normalize(sentence)

  /**
   * 获得分词结果的标签，BMSE
   * @param sentence：输入语句
   * @return
   */
  def getSegTags(sentence: String): Array[String] = {
    // Null or empty input, or a missing segmentation model, gives an empty tag array.
    if (sentence == null || sentence.isEmpty || segModel == null) return Array.empty[String]
    val (fixedStr, preTags, _) = preprocess(sentence, Preprocess.Type_Seg)
    segModel.decode(fixedStr, preTags)
  }

  /**
   * 分词
   * @param sentence：输入语句
   * @return
   */
  def seg(sentence: String): Array[String] = {
    Preprocess.getSegments(sentence, getSegTags(sentence))
  }

  /**
   * 分词结果Json串
   * @param sentence：输入语句
   * @param title
   * @return
   */
  def segJson(sentence: String, title: String = "seg_list"): String = {
    // The title and the word list form one JSON field, for example {"seg_list":["a","b"]}.
    val json = title -> seg(sentence).toList
    compact(render(json))
  }

  /**
   * 获得词性标注序列，{0}_B，非实体{0} <==> O
   * @param sentence：输入语句
   * @return
   */
  def getPosTags(sentence: String): Array[String] = {
    if (sentence == null || sentence.isEmpty || posModel == null) return Array.empty[String]
    val (fixedStr, preTags, _) = preprocess(sentence, Preprocess.Type_Pos)
    posModel.decode(fixedStr, preTags)
  }

  /**
   * 提取实体与词性
   * @param sentence：输入语句
   * @return
   */
  def pos(sentence: String): Array[(String, String)] = {
    Preprocess.getEntityTypes(sentence, getPosTags(sentence))
  }

  /**
   * 词性标注Json串
   * @param sentence：输入语句
   * @param title
   * @return
   */
  def posJson(sentence: String, title: String = "pos_list"): String = {
    val json = title -> pos(sentence).toList
    compact(render(json))
  }

  /**
   * 命名实体识别标注序列，{0}_B, {0}_I, O
   * @param sentence：输入语句
   * @return
   */
  def getNerTags(sentence: String): Array[String] = {
    val (fixedStr, preTags, items) = preprocess(sentence, Preprocess.Type_Ner)
    // Without an NER model, the rule-based tags from preprocessing are returned as they are.
    if (nerModel == null) return preTags

    // BiLSTM_CRF模型识别结果
    val tags = nerModel.decode(fixedStr, preTags)
    // The model's tags are passed to nerPostProcess together with the recognized items and the
    // rule tags, which yields the final sequence.
    Preprocess.nerPostProcess(items, tags, preTags)
  }

  /**
   * 提取实体与实体类别
   * @param sentence：输入语句
   * @return
   */
  def ner(sentence: String): Array[(String, String)] = {
    Preprocess.getEntityTypes(sentence, getNerTags(sentence))
  }

  /**
   * 命名实体识别Json串
   * @param sentence：输入语句
   * @param title
   * @return
   */
  def nerJson(sentence: String, title: String = "ner_list"): String= {
    // Unlike the other Json methods, this output is built by Preprocess.decodeEntityList and not
    // by json4s here.
    Preprocess.decodeEntityList(ner(sentence), title)
  }

  /**
   * 公司命名实体识别标注序列，B, M, E, S分别代表公司名的{品牌}、{行政区划}、{行业}、{组织形式}
   * @param name：公司名称
   * @return
   */
  def companySegment(name: String): Array[(String, String)] = {
    if (name == null || name.isEmpty) return Array.empty[(String, String)]
    if (companyModel == null)
      // Without a company model, the whole name comes back as one piece tagged "O".
      Array((name, "O"))
    else {
      // The name is only normalized here; no rule tags are passed to decode.
      val tags = companyModel.decode(process.normalize(name))
      Preprocess.getEntityTypes(name, tags)
    }
  }

  /**
   * 公司命名实体识别Json串
   * @param name：公司名称
   * @param title
   * @return
   */
  def companySegmentJson(name: String, title: String = "company_seg"): String = {
    val json = title -> companySegment(name).toList
    compact(render(json))
  }

  /**
   * Trie树机构、公司名匹配
   * @param sentence：输入语句
   * @return
   *         Array[offset, type, length]
   */
  def orgMatch(sentence: String): Array[(Int, Int, Int)] = {
    if (orgMatcher == null)
      Array.empty[(Int, Int, Int)]
    else {
      val sentNorm: String = ChineseStringUtil.normalize(sentence)
      // The triples describe positions in the normalized sentence.
      orgMatcher.commonPrefixRetrievalAll(sentNorm)
    }
  }

  /**
   * Trie树机构、公司名匹配
   * @param sentence：输入语句
   * @return
   *         Array[String]
   */
  def orgMatchStr(sentence: String): Array[String] = {
    if (orgMatcher == null)
      Array.empty[String]
    else {
      val sentNorm: String = ChineseStringUtil.normalize(sentence)
      orgMatcher.commonPrefixRetrievalAllStr(sentNorm)
    }
  }

  /**
   * Trie树机构、公司名Json串
   * @param sentence：输入语句
   * @param title
   * @return
   */
  def orgMatchJson(sentence: String, title: String = "organization_list"): String = {
    val json = title -> orgMatchStr(sentence).toList
    compact(render(json))
  }

  /**
   * 依存句法分析
   * @param sentence：输入语句
   * @return
   */
  def dependencyJson(sentence: String, title: String = "dep_list"): String = {
    if (sentence == null || sentence.isEmpty || posModel == null || depModel == null)
      // The fallback JSON is written by hand, for example {"dep_list":[]} for the default title.
      return "{\"" + title  + "\":[]}"

    val posTags = pos(sentence)

    depModel.getDependencyJson(posTags, title)
  }

  /**
   * 实体链接
   * @param sentence：输入语句
   * @return
   *         Array[(KBID, Score, Type)]
   */
  def entityLink(sentence: String): Array[(String, Double, String)] = {
    if (sentence == null || sentence.isEmpty) return Array.empty[(String, Double, String)]
    // Keying by entity name drops duplicates, and a name added first keeps its score and type.
    val res = new mutable.HashMap[String, (Double, String)]()

    val sentNorm: String = ChineseStringUtil.normalize(sentence)

    // Trie树匹配结果
    if (entityLinker.useAc && orgMatcher != null) {
      // Trie hits go in first, each with score 1.0 and the linker's trie type.
      orgMatcher.maxCommonPrefixRetrievalAllStr(sentNorm).foreach{ent =>
        res += ((ent, (1.0, entityLinker.TRIRE_TYPE)))
      }
    }

    if (entityLinker.useNer) {
      // 未被Trie树匹配到的机构实体名
      val entNames: Array[String] = ner(sentNorm).filter(x => {
        entityLinker.orgKey.equals(x._2.toUpperCase) && !res.contains(x._1)
      }).map(_._1).toSet.toArray

      // Linker results never overwrite a trie hit or an earlier result for the same name.
      entityLinker.entityLink(entNames).foreach(x => if (!res.contains(x._1)) res += x)
    }

    // The map is flattened to (name, score, type). The order follows HashMap iteration, not the
    // position in the sentence.
    res.toArray.map(x => (x._1, x._2._1, x._2._2))
  }

  /**
   * 实体链接Json串
   * @param sentence：输入语句
   * @return
   */
  def entityLinkJson(sentence: String, title: String = "entitylink"): String = {
    entityLinker.getELJson(entityLink(sentence), title)
  }

  /**
   * 事件抽取
   * @param sentence：输入语句
   * @return
   *         事件抽取Json串
   */
  def eventExtract(sentence: String, event: String = ""): String = eventExtractor.extractJson(sentence, event)
}

object HZNLP extends Serializable {
  def main(args: Array[String]) {
    // Construction loads every configured model and dictionary, so one instance serves all the
    // calls below.
    val nlp = new HZNLP()

    var str = "被告甲市乙区示例电器商行对上述债务承担连带清偿责任.二、驳回原告某市示范企业服务中心要求被告赵某、钱某支付为实现债权而支出的律师代理费84390元的诉讼请求,融资金额：人民币27.5亿元，.如果未按本判决书指定的期间履行金钱给付义务"
    str = "王小明的头很痛"
    println(nlp.nerJson(str))
    println(nlp.eventExtract("代理人：样本信息科技（某市）有限公司，招标人：样本信息科技有限公司，中标机构1为：丙丁医疗器械有限公司，中标机构2为：戊己软件有限公司，中标金额是人民币580.2万元，中标日期：2017.1.1"))
    println(nlp.companySegmentJson("甲省示例实业有限公司"))
  }
}
