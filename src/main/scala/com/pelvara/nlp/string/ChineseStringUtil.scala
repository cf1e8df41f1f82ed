/*
 * Normalizes Chinese text one character at a time: full-width to half-width, then lower case, then
 * traditional to simplified through ICU. It also classifies characters as punctuation by their
 * Unicode general category.
 */
package com.pelvara.nlp.string

import com.ibm.icu.text.Transliterator

/**
  * 中文字符标准化：全角转半角，大写转小写，繁体转简体；每个字符只对应一个字符
  */
object ChineseStringUtil {
  private val hant2Hans = Transliterator.getInstance("Hant-Hans")

  def normalize(c: Char): Char = {
    val lower = Character.toLowerCase(BCConvert.sbc2Dbc(c))
    // 转换结果不是单个字符时保持原样
    val simplified = hant2Hans.transliterate(lower.toString)
    if (simplified.length == 1) simplified.charAt(0) else lower
  }

  /**
   * Null comes back as null. Each character maps to exactly one character, so offsets found in the
   * normalized string line up with the original.
   */
  def normalize(s: String): String = if (s == null) s else s.map(c => normalize(c))

  def isPunctuation(c: Char): Boolean = Character.getType(c) match {
    case Character.CONNECTOR_PUNCTUATION | Character.DASH_PUNCTUATION | Character.START_PUNCTUATION |
         Character.END_PUNCTUATION | Character.INITIAL_QUOTE_PUNCTUATION |
         Character.FINAL_QUOTE_PUNCTUATION | Character.OTHER_PUNCTUATION => true
    case _ => false
  }
}
