package com.pelvara.dnn

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import org.junit.Assert._
import org.junit.Test

class BiLSTM_CRFTest {

  @Test
  def presetTagsOutweighTheModelAndTransitionsKeepSpansWhole(): Unit = {
    val model = BiLSTM_CRF("model/ner")
    assertEquals(List.fill(4)("O"), model.decode("王小明的").toList)
    assertEquals(List("B_PERSON", "I_PERSON", "E_PERSON", "O"),
      model.decode("王小明的", Array("B_person", "I_person", "E_person", "#")).toList)
    // a preset tag that the model lacks is ignored
    assertEquals(List.fill(4)("O"), model.decode("王小明的", Array("B_digit", "I_digit", "E_digit", "#")).toList)
    assertTrue(model.decode("").isEmpty)
    // a model ships to workers by Java serialization and decodes the same there
    val bytes = new ByteArrayOutputStream()
    new ObjectOutputStream(bytes).writeObject(model)
    val shipped = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[BiLSTM_CRF]
    assertEquals(List("B_PERSON", "I_PERSON", "E_PERSON", "O"),
      shipped.decode("王小明的", Array("B_person", "I_person", "E_person", "#")).toList)
  }
}
