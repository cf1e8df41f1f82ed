/*
 * Tests the item type registry: case-insensitive lookup, unknown names mapping to UNKNOWN, and a
 * newly registered type being updated in place.
 */
package com.pelvara.nlp.recognize

import org.junit.Assert._
import org.junit.Test

class ItemTest {

  @Test
  def registryFindsNamesInAnyCaseAndRegistersOrUpdates(): Unit = {
    assertEquals(Item.CURRENCY, Item.getId("CURRENCY"))
    assertEquals(Item.UNKNOWN, Item.getId("no such item"))
    val id = Item.registerOrUpdateItemType("testitem", "nz")
    // A new type takes the last id, getItemNums - 1.
    assertEquals(Item.getItemNums - 1, id)
    val labels = Array("", "")
    Item(0, 2, id).getNerLabels(labels)
    assertEquals(List("B_testitem", "E_testitem"), labels.toList)
    // Registering again in upper case returns the same id, changes only the POS tag, and keeps the
    // lower-case name.
    assertEquals(id, Item.registerOrUpdateItemType("TESTITEM", "n"))
    assertEquals("n", Item.getPosTag(id))
    assertEquals("testitem", Item.getName(id))
  }
}
