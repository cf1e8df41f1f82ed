/*
 * Finds typed spans in text. Each recognizer runs an optional dictionary matcher and then its
 * compiled case-insensitive regexes over the input, adding one Item per hit, tagged with the
 * recognizer's id. The companion object keeps a shared cache of recognizers keyed by id. When the
 * object initializes, it fills that cache with built-in regex recognizers for emails, phones,
 * dates, amounts, addresses and similar spans. Dictionary-backed recognizers are created on demand
 * from a file through name lookups, and each factory method returns whatever is already cached
 * under an id instead of building a new one.
 */
package com.pelvara.nlp.recognize

import java.util.regex.Pattern

import com.pelvara.nlp.trie.DoubleArrayClone
import com.typesafe.scalalogging.LazyLogging

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Every Item this instance emits carries id. patternStrings may be null, and confFile may be null
 * or empty, to switch off either source.
 */
class Recognizer(val id: Int, private val patternStrings: Array[String], private val confFile: String, private val encoder: String = "UTF8") extends LazyLogging with Serializable {
  // case-insensitive regex patterns
  private val patterns = patternStrings match {
    // A null array gives no patterns, so only the dictionary can produce hits.
    case null => Array.empty
    case _ => patternStrings.map { p => Pattern.compile(p, Pattern.CASE_INSENSITIVE) }
  }
  // dictionary matcher, only built when a dictionary file is given
  private val matcher = confFile match {
    // The type pattern rejects null, so a null confFile falls to the default case just like an
    // empty one and leaves matcher null.
    case f: String if !f.isEmpty => loadFile(confFile,encoder)
    case _ => null
  }

  /**
   * Builds a dictionary matcher from file in encoding enc. If building throws, the failure is only
   * logged and the same matcher object is still returned, so the recognizer is constructed either
   * way.
   */
  def loadFile(file:String,enc:String="UTF8"): DoubleArrayClone = {
    val matcher = new DoubleArrayClone()
    try {
      matcher.build(file,enc,false)
    } catch {
      case e: Exception => logger.warn("build dict matcher failed: " + e.getMessage)
    }
    matcher
  }

  /**
   * Collects into a fresh buffer; a null or empty input yields an empty array.
   */
  def recognize(str: String): Array[Item] = {
    val items = new ArrayBuffer[Item]()
    recognize(str, items)
    items.toArray
  }

  /**
   * Appends rather than clears, so one buffer can be passed through several recognizers to gather
   * every type in one place. Dictionary hits come first, then each pattern's hits in array order.
   * Hits are not merged or deduplicated, so overlapping spans from different sources all appear.
   */
  def recognize(str: String, items: ArrayBuffer[Item]): Unit = {
    if (str == null || str.isEmpty)
      return

    if (matcher != null) {
      try {
        // The first two elements of each found tuple fill the same Item positions that the regex
        // branch fills with start and end offsets.
        val founds = matcher.maxCommonPrefixRetrievalAll(str)
        for (x <- founds) {
          items += Item(x._1, x._2, id)
        }
      } catch {
        case e:Throwable => {
          e.printStackTrace()
          logger.warn("recognize search dict failed.")
        }
      }
    }

    // One try covers the whole loop, so a Throwable from any pattern stops the remaining patterns,
    // while items already appended stay in the buffer.
    try {
      for (p <- patterns) {
        val matcher = p.matcher(str)
        // find() resumes after the previous match, so hits from one pattern never overlap each
        // other; for example, the digit pattern on "12 and 34" gives two items.
        while (matcher.find()) {
          items += Item(matcher.start(), matcher.end(), id)
        }
      }
    } catch {
      case e:Throwable => {
        e.printStackTrace()
        logger.warn("recognize match regex failed.")
      }
    }

  }
}

object Recognizer extends Serializable {
  /**
   * Must be declared before the vals below, because each of them calls regexRecognizer during
   * object initialization and would otherwise see a null map.
   */
  private val recognizers = mutable.HashMap[Int, Recognizer]()

  def getRecognizer(id: Int): Option[Recognizer] = {
    recognizers.get(id)
  }

  /**
   * Replaces any cached recognizer for id, the only way to change one after a factory method has
   * stored it.
   */
  def updateRecognizer(id: Int, recognizer: Recognizer): Unit = {
    recognizers += id -> recognizer
  }

  /**
   * If id is already cached, the cached recognizer is returned and patternStrings is ignored.
   */
  def regexRecognizer(id: Int, patternStrings: Array[String]): Recognizer = {
    recognizers.get(id) match {
      case Some(r) => r
      case None => {
        val r = RegexRecognizer(id, patternStrings)
        recognizers += id -> r
        r
      }
    }
  }

  val emailRecognizer = regexRecognizer(Item.EMAIL, Array("([a-zA-Z0-9_\\.\\-])+@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+"))
  /**
   * Example: "13812345678" matches as 1, two digits, four digits, four digits. The lookbehind and
   * lookahead stop a match from starting right after a digit, plus sign or hyphen, or ending
   * before another digit, so a longer digit run is not cut into a phone number.
   */
  val cellphoneRecognizer = regexRecognizer(Item.CELLPHONE, Array("(?<![\\d+-])(?:\\+?\\d{1,4}-)?1\\d{2}-?\\d{4}-?\\d{4}(?!\\d)"))
  /**
   * Both number forms need at least two characters, and digit2 also needs a decimal part, so "50元"
   * gives a currency item but "5元" does not.
   */
  val currencyRecognizer = {
    val tp = "(?:人民币|RMB|CNY|¥|￥|美元|美金|USD|\\$|英镑|GBP|£|₤|欧元|EUR|€|日元|JPY|港元|HKD|HK\\$)"
    val digit1 = "[1-9一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾][0-9零点一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千萬万亿兆,.]+"
    val digit2 = "[1-9][0-9,，]+(?:\\.[0-9]+)"
    val digit = "(?:" + digit1 + "|" + digit2 + ")"
    // Three forms: currency before the number ("RMB100元"), 元 followed by the currency
    // ("100元人民币"), or the unit after it ("100美元"); the longer 元 form is tried first.
    val pattern = "(?:" + tp + digit + "[元圆]?|" + digit + "[元圆]" + tp + "|" + digit + "(?:[元圆]|" + tp +"))"
    regexRecognizer(Item.CURRENCY, Array(pattern))
  }

  /**
   * Three patterns: dates in Arabic digits (with 年月日 units, with -, . or / separators, or as eight
   * packed digits), the same unit forms in Chinese numerals, and relative expressions such as 周末,
   * 下周三 or 明年.
   */
  val dateRecognizer = regexRecognizer(Item.DATE, Array(
    "(公元前|公元后|公元|BC\\s|AC\\s)?(([0-9]{2,4}年([1-9]|1[0-2]|0[1-9])月((3[01])|([021]?[0-9]))[日号])|(([0-9]{2,4}年)?([1-9]|1[0-2]|0[1-9])月(((3[01])|([021]?[0-9]))[日号])?)|([0-9]{2,4}年)|(((3[01])|([021]?[0-9]))[日])|([0-9]{2,4}[\\-|\\.|/]([1-9]|1[0-2]|0[1-9])[\\-|\\.|/]((3[01])|([021]?[0-9])))|(([1-9]|1[0-2]|0[1-9])/((3[01])|([021]?[0-9])))|([12][0-9]{3}(0[1-9]|1[012])([012][1-9]|3[01])))",
    "((公元前|公元后|公元|BC\\s|AC\\s)?(([一二三四五六七八九〇零]{2,4}年([一二三四五六七八九十]|十[一二])月([一二三四五六七八九]|十([一二三四五六七八九])?|二十([一二三四五六七八九])?|三十(一)?)[日号])|(([一二三四五六七八九〇零]{2,4}年)?([一二三四五六七八九十]|十[一二])月(([一二三四五六七八九]|十([一二三四五六七八九])?|二十([一二三四五六七八九])?|三十(一)?)[日号])?)|([一二三四五六七八九〇零]{2,4}年)|(([一二三四五六七八九]|十([一二三四五六七八九])?|二十([一二三四五六七八九])?|三十(一)?)[日])))",
    "((每|上|下|这)?周末|每[日天年周月]|(星期|礼拜)天|(每|上|下|这)(星期|礼拜|周)[一二三四五六日]?|(每|上|下|这)?(星期|礼拜|周)[一二三四五六日]|[今明后][日天年]|[鼠牛虎兔龙蛇马羊猴鸡狗猪]年)"
  ))

  /**
   * Example: "1,234.5" matches through the comma-group branch. Chinese numerals need at least two
   * characters, so "三十" matches but a lone "三" does not.
   */
  val digitRecognizer = regexRecognizer(Item.DIGIT, Array("((([1-9][0-9]{0,2}([,，][0-9]{3})+|[0-9]+)(\\.[0-9]+)?)|([两双零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千萬万亿兆几多]{2,}))"))
  val foreignRecognizer = regexRecognizer(Item.FOREIGN, Array("(([0-9]+)?[A-Za-z]+([a-zA-Z0-9]+)?)"))
  val landlineRecognizer = regexRecognizer(Item.LANDLINE, Array("((\\+)?([0-9]{1,4}-)?([01][0-9]{1,3}-?)?(([0-9]{8})|([0-9]{4}[\\-\\.][0-9]{4}))|(4000(-)?[0-9]{3}(-)?[0-9]{3}))"))

  val locationRecognizer = regexRecognizer(Item.LOCATION,Array(
    "((((河北|山西|内蒙古(自治区)?|黑龙江|吉林|辽宁|陕西|甘肃|青海|新疆(维吾尔自治区)?|宁夏(回族自治区)?|山东|河南|江苏|浙江|安徽|江西|福建|台湾|湖北|湖南|广东|广西(壮族自治区)?|海南|四川)(省)?)?((北京|上海|天津|重庆|香港|澳门|哈尔滨|长春|沈阳|大连|济南|青岛|南京|杭州|宁波|厦门|广州|深圳|武汉|成都|西安)(市)?)(([一-龥]{1,4}[区|县|镇|乡|组]){1,4})?[一-龥]{2,3}[东南西北中大]?[路|街|道][0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千]{1,4}[号|弄]([0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千]{1,2}[幢|栋])?([0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾]{1,3}单元)?([0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾]{1,4}[室|房])?)|(((河北|山西|内蒙古(自治区)?|黑龙江|吉林|辽宁|陕西|甘肃|青海|新疆(维吾尔自治区)?|宁夏(回族自治区)?|山东|河南|江苏|浙江|安徽|江西|福建|台湾|湖北|湖南|广东|广西(壮族自治区)?|海南|四川)(省)?)(([一-龥]{1,4}[市|区|县|镇|乡|组]){1,5})?[一-龥]{2,3}[东南西北中大]?[路|街|道][0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千]{1,4}[号|弄]([0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千]{1,2}[幢|栋])?([0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾]{1,3}单元)?([0-9零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾]{1,4}[室|房])?)|(((河北|山西|内蒙古(自治区)?|黑龙江|吉林|辽宁|陕西|甘肃|青海|新疆(维吾尔自治区)?|宁夏(回族自治区)?|山东|河南|江苏|浙江|安徽|江西|福建|台湾|湖北|湖南|广东|广西(壮族自治区)?|海南|四川)(省)?)([一-龥]{1,4}市)?([一-龥]{2,3}[东南西北中大]?[路|街|道])?)|((北京|上海|天津|重庆|香港|澳门|哈尔滨|长春|沈阳|大连|济南|青岛|南京|杭州|宁波|厦门|广州|深圳|武汉|成都|西安)(市)?))"
  ))

  /**
   * Each unit group is its own pattern, so one number can yield several items. With
   * case-insensitive matching, "500ml" gives "500ml" from the volume pattern and "500m" from the
   * length pattern.
   */
  val measureRecognizer = {
    val digit = "(([零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千萬万亿兆]+(点[零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千萬万亿兆]+)?)|(([1-9][0-9]{0,2}([,，][0-9]{3})+|[0-9]+)(\\.[0-9]+)?))"
    regexRecognizer(Item.MEASURE, Array(
      digit + "[几多来]?(mb|gb|tb|pb){1}", // 信息存储单位
      digit + "[几多来]?(吨|t|ton|公斤|㎏|千克|克|g|毫克|㎎|市斤|两|市两|钱|镑|盎司|克拉|ct){1}", // 重量
      digit + "[几多来]?(公顷|平方千米|亩|英亩|平方米|㎡|m2|平方分米|dm2|平方厘米|cm2|平方毫米|mm2|平方英尺|平方英寸){1}", // 面积单位
      digit + "[几多来]?(桶|升|L|毫升|mL|加仑|美加仑|英加仑|gal|立方米|m3|立方分米|dm3|立方厘米|cm3|立方毫米|mm3|立方英尺|立方英寸){1}", // 体积单位
      digit + "[几多来]?(度|摄氏度|摄氏温度|℃|华氏度|华氏温度|℉|开尔文){1}", // 温度单位
      digit + "[几多来]?(岁|米|m|分米|dm|厘米|cm|㎝|毫米|mm|㎜|微米|纳米|光年|公里|km|里|丈|尺|寸|英里|码|英寸|英尺){1}" // 长度单位
    ))
  }

  val percentRecognizer = regexRecognizer(Item.PERCENT, Array("(((\\d)+(\\.(\\d)+)?[\\%|\\‰])|([零一二三四五六七八九十百千万亿兆]+分之(((\\d)+([点\\.](\\d)+)?)|[零一二三四五六七八九十百千万亿兆]+(点[零一二三四五六七八九十百千万亿兆]+)?)))"))
  val periodRecognizer = {
    val digit = "((([0-9*]+)|([第数]?[两零一二三四五六七八九十壹貳叁肆伍陆柒捌玖拾佰百仟千萬万亿兆]{1,}))[个多几]?)"
    regexRecognizer(Item.PERIOD, Array(
      "(([本上下]|十[一二三四五六七八九]|[一二三四五六七八九])世纪([一二三四五六七八九]{1,2}十年代)?([早中后]期)?)",
      "(("+digit+"小时"+digit+"分"+")|("+digit+"分"+digit+"秒"+")"+")", // 3个小时40分 或 10分45秒
      "((" + digit + "(世纪|甲子|(光)?年(代)?|载|学期|月|季度|周|星期|日|(周)?天|小时|分钟|秒|[毫微纳]秒)[零多]?" + "" +
        ")+)" // 3年，三年，3年多，3年多10天，4个季度
    ))
  }

  val punctuationRecognizer = regexRecognizer(Item.PUNCTUATION, Array("[,./{}，！？：；。、‘’“”\\[（{【「）}】」\\]]+"))

  /**
   * Example: "下午3点半" matches as the prefix 下午, hour 3 and the suffix 点半. The second pattern
   * catches bare forms such as 上午 or 中午前.
   */
  val timeRecognizer = {
    val hour = "(((0)?[0-9]|1[0-9]|2[0-3])|(十?[两一二三四五六七八九]|零|二十[一二三]))"
    val second = "([0-5]?[0-9]|[两一二三四五六七八九]|[一二三四五]?十[一二三四五六七八九]?)"
    regexRecognizer(Item.TIME, Array(
      "(([今明]?[上下中正]午)|[午晚夜]间|[早晚]上|[今明傍]?晚|(深)?夜|(凌)?晨|午(时)?|早|[ap]m(\\.)\\s)?"
        + hour +
        "(([：:]" + second +")|((点|时)(整|钟|半)?((" + second + "分)|([123两一二三]刻))?))"
        + "(([：:]" + second + ")|(" + second + "秒))?"
        + "(\\s[ap]m(\\.))?",
      "[今明]?[上下中正]午(前|后|前后)?"
    ))
  }

  val urlRecognizer = regexRecognizer(Item.URL, Array(
    "(((http(s)?|ftp|file)[：:]//)|(www.))([\\w\\-]+\\.)+[\\w\\-]+(/[\\w\\-]+)+([\\w\\-\\.\\?\\+=？%&]+)?",
    "(((http(s)?|ftp|file)[：:]//)|(www.))([\\w\\-]+\\.)+([\\w\\-]+)(/)?",
    "((([a-zA-Z0-9]+)\\.(com|edu|org|int|mil|net|biz|info|pro|name|museum|coop|aero|xxx|idv)(\\.[a-zA-Z]{2})?((/[\\w\\-]+)+([\\w\\-\\.\\?\\+=？%&]+)?(/)?)?)|(\\d+\\.\\d+\\.\\d+\\.\\d+))"))

  /**
   * Name lookup over the built-in instances; these are the same objects held in the cache.
   */
  val regexRecognizers: Map[String,Recognizer] = Map[String,Recognizer](
    "email" -> emailRecognizer,
    "cellphone" -> cellphoneRecognizer,
    "currency" -> currencyRecognizer,
    "date" -> dateRecognizer,
    "digit" -> digitRecognizer,
    "foreign" -> foreignRecognizer,
    "landline" -> landlineRecognizer,
    "location" -> locationRecognizer,
    "measure" -> measureRecognizer,
    "percent" -> percentRecognizer,
    "period" -> periodRecognizer,
    "url" -> urlRecognizer,
    "time" -> timeRecognizer,
    "punctuation" -> punctuationRecognizer
  )

  // 基于AC自动机的类型识别
  def acRecognizer(id: Int, file: String, enc: String = "UTF8"): Recognizer = {
    // As with regexRecognizer, an id already in the cache wins, and file and enc are then ignored.
    recognizers.get(id) match {
      case Some(r) => r
      case None => {
        val r = ACRecognizer(id, file, enc)
        recognizers += id -> r
        r
      }
    }
  }

  /**
   * Maps lower-case names to the Item ids used for dictionary-backed recognizers.
   */
  val acRecognizerItems = Map[String,Int](
    "device" -> Item.DEVICE,
    "domain" -> Item.DOMAIN,
    "food" -> Item.FOOD,
    "idiom" -> Item.IDIOM,
    "organization" -> Item.ORGANIZATION,
    "scene" -> Item.SCENE,
    "title" -> Item.TITLE
  )

  /**
   * Lower-cases name first, so "Food" and "FOOD" both work. A null or empty name or file, or an
   * unknown name, yields None without touching the cache.
   */
  def getAcRecognizer(name:String, file: String, enc:String="UTF8"): Option[Recognizer] = {
    if (name == null || name.isEmpty || file == null || file.isEmpty) return None
    acRecognizerItems.get(name.toLowerCase) match {
      case Some(item) => Some(acRecognizer(item, file, enc))
      case None => None
    }
  }

  // regex patterns combined with a dictionary file
  def customRecognizer(id: Int, patternStrings: Array[String], file: String, enc: String = "UTF8"): Recognizer = {
    recognizers.get(id) match {
      case Some(r) => r
      case None => {
        val r = new Recognizer(id,patternStrings, file, enc)
        recognizers += id -> r
        r
      }
    }
  }

  /**
   * "person", in any case, is the only accepted name; the other checks match getAcRecognizer.
   */
  def getCustomRecognizer(name:String, file: String, enc:String="UTF8"): Option[Recognizer] = {
    if (name == null || name.isEmpty || file == null || file.isEmpty) return None
    name.toLowerCase match {
      case "person" => Some(personRecognizer(file,enc))
      case _ => None
    }
  }

  /**
   * Pairs a family name with a title, as in "王教授" or "李副主任", alongside the dictionary in file.
   * Since customRecognizer caches under Item.PERSON, only the first call loads a file, and later
   * calls get that recognizer whatever file they pass.
   */
  def personRecognizer(file:String,enc:String="UTF8"): Recognizer = {
    val familyname = "([王李张刘陈杨黄赵吴周徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾萧田董潘袁于蒋蔡余杜叶程苏魏吕丁任沈姚卢姜崔钟谭陆汪范金石廖贾夏韦傅方白邹孟熊秦邱江尹薛阎段雷侯龙史陶黎贺顾毛郝龚邵万钱严覃武戴莫孔向汤洪]|公孙|诸葛)"
    val title = "(博士|(副)?教授|医生|法官|律师|会计|经理|董事|理事|(副)?总裁|(副)?总监|老师|老板|师傅|大师|(副)?主任|(副)?主席|(副)?总统|(副)?总编|公子|公主|大侠|少侠|女士|小姐|夫人|先生|居士|(副)?司令|参谋|将军|秘书|(副)?书记|(副)?[部州省市厅处县乡镇村科院军师旅团营连排队]长|[大上中少][将校尉]|[中下]士)"
    val patternStrings = Array(familyname + title)
    customRecognizer(Item.PERSON, patternStrings, file, enc)
  }
}
