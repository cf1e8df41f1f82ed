/*
 * Converts half-width ASCII from '!' to '~' to full-width forms and back by shifting code points a
 * fixed distance; spaces are mapped on their own because the full-width space lies outside that
 * block, and null strings are returned as is.
 */
package com.pelvara.nlp.string

/**
  * 实现全角半角之间的转换
  */
object BCConvert {
  private val DBC_CHAR_START = '!' // 半角!

  private val DBC_CHAR_END = '~' // 半角~

  private val SBC_CHAR_START = '\uff01' // 全角!

  private val SBC_CHAR_END = '\uff5e' // 全角~

  /**
   * Equals 0xFF01 minus 0x21, so '!' (33) plus 65248 gives 65281, the full-width '!'.
   */
  private val CONVERT_STEP = 65248 // 全角半角转换间隔

  private val SBC_SPACE = '\u3000' // 全角空格 12288

  private val DBC_SPACE = ' ' // 半角空格

  private val NO_Tran = Set[Char]()

  /**
    * 半角转全角
    * @param str String.
    * @return string.
    */
  def dbc2Sbc(str: String): String = {
    if (str == null) return str
    str.map(dbc2Sbc)
  }

  def dbc2Sbc(c: Char): Char = {
    if (c >= DBC_CHAR_START && c <= DBC_CHAR_END) return (c + CONVERT_STEP).toChar
    else if (c == DBC_SPACE) return SBC_SPACE

    c
  }

  /**
    * 全角转半角
    * @param str String.
    * @return string.
    */
  def sbc2Dbc(str: String): String = {
    if (str == null) return str
    str.map(sbc2Dbc)
  }

  def sbc2Dbc(c: Char): Char = {
    if (c >= SBC_CHAR_START && c <= SBC_CHAR_END&& !(NO_Tran contains c)) return (c - CONVERT_STEP).toChar
    else if (c == SBC_SPACE) return DBC_SPACE

    c
  }
}
