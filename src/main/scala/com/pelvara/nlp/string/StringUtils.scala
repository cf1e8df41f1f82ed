/*
 * getMD5 trims a key, folds full-width characters to half-width and uppercases it, then hashes it
 * to an uppercase hex MD5, so names differing only in bracket width or letter case share a digest.
 */
package com.pelvara.nlp.string

import java.security.MessageDigest

object StringUtils {
  def toUnicode(s: String) = {
    // Round-trips through the platform default charset, so the text comes back unchanged only when
    // that default is UTF-8.
    val utf8 = new String(s.getBytes("UTF-8"))
    new String(utf8.getBytes, "UTF-8")
  }

  def sbc2Dbc(str: String) = BCConvert.sbc2Dbc(str)

  def dbc2Sbc(str: String) = BCConvert.dbc2Sbc(str)

  def utf8_encode(s: String) = s.getBytes("UTF-8")
  def utf8_decode(s: Array[Byte]) = new String(s, "UTF-8")

  def toMD5(strName: String): String = {
    val MD5: StringBuilder = new StringBuilder
    try {
      val md: MessageDigest = MessageDigest.getInstance("MD5")
      md.update(strName.getBytes)
      val b: Array[Byte] = md.digest
      var i: Int = 0
      val buf: StringBuffer = new StringBuffer
      (0 until b.length).foreach { offset =>
        i = b(offset)
        // Bytes are signed: -1 becomes 255 and prints as "ff"; values under 16 get a leading zero,
        // so the digest has 32 hex digits.
        if (i < 0) i += 256
        if (i < 16) buf.append("0")
        buf.append(Integer.toHexString(i))
      }
      MD5 ++= buf.toString
    } catch {
      case e: Exception => e.printStackTrace
    }
    MD5.toString.toUpperCase
  }

  def getMD5(inKey: String): String = {
    var key = inKey.trim
    key = toUnicode(key)
    key = sbc2Dbc(key)
    key = utf8_decode(utf8_encode(key)).toUpperCase
    toMD5(key)
  }

  def main(args: Array[String]): Unit = {
    val nameSet = scala.collection.mutable.HashSet("星河(北京)机电设备集团", "星河(天津)机电设备集团")
    val MD5Set = nameSet.flatMap{orgName => Iterator(getMD5(orgName))}
    println(MD5Set)
    println(getMD5("蓝海网络（广州）集团"))
  }
}
