package com.pelvara.nlp.string

import org.junit.Assert._
import org.junit.Test

class StringUtilsTest {

  @Test
  def md5KeyOfNormalizedName(): Unit = {
    // MD5 of "星河(北京)ABC" in UTF-8, the normalized form of " 星河（北京）ａｂｃ "
    assertEquals("E8580126A3543CA97E88824FF3A85018", StringUtils.getMD5(" 星河（北京）ａｂｃ "))
  }
}
