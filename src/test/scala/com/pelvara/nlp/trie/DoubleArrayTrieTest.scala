/*
 * Builds a trie file from a tab-separated list of words and values, opens it, and checks exact and
 * prefix searches over single keys and a sentence.
 */
package com.pelvara.nlp.trie

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class DoubleArrayTrieTest {

  @Test
  def builderWritesTrieThatOpenSearches(): Unit = {
    val dir = Files.createTempDirectory("trie").toFile
    val words = new File(dir, "words.txt")
    Files.write(words.toPath, "甲乙公司\t7\n甲乙\t3\n丙\t5\nab\t9\n".getBytes("UTF-8"))
    val out = new File(dir, "words_dat").getPath
    DoubleArrayTrieBuilder.build(words.getPath, out, "UTF-8", hasValue = true)

    val trie = new DoubleArrayTrie()
    trie.open(out)
    assertEquals(7, trie.exactMatchSearch("甲乙公司"))
    // A proper prefix of a key is not itself a key, so the search returns -1.
    assertEquals(-1, trie.exactMatchSearch("甲乙公"))
    val sent = "x甲乙公司和丙ab"
    // Every key starting at each position is reported as (start, end, value), so both 甲乙 and 甲乙公司
    // appear at 1.
    assertArrayEquals(Array[AnyRef]((1, 3, 3), (1, 5, 7), (6, 7, 5), (7, 9, 9)),
      trie.commonPrefixRetrievalAll(sent).toArray[AnyRef])
    // Only the longest key per start is kept, so (1, 3, 3) drops out.
    assertArrayEquals(Array[AnyRef]((1, 5, 7), (6, 7, 5), (7, 9, 9)),
      trie.maxCommonPrefixRetrievalAll(sent).toArray[AnyRef])
    // The single-string searches match from position 0 and return (end, value) pairs.
    assertEquals((4, 7), trie.maxCommonPrefixRetrieval("甲乙公司"))
    assertArrayEquals(Array[AnyRef]((2, 3), (4, 7)), trie.commonPrefixRetrieval("甲乙公司").toArray[AnyRef])
  }
}
