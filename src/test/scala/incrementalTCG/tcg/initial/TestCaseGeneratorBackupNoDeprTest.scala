package main.scala.incrementalTCG.tcg.initial

import java.io.ByteArrayInputStream

import main.scala.incrementalTCG.ast.Nta
import org.junit.Test
import org.junit.Assert._

/** Language inclusion through Z3 on Tcg.xml: P against itself, and against P with output b! made c!. */
class TestCaseGeneratorBackupNoDeprTest {
  private val xml = scala.io.Source.fromInputStream(getClass.getResourceAsStream("/Tcg.xml")).mkString
  private def load(s: String) = Nta.loadUppaalSystem(new ByteArrayInputStream(s.getBytes("UTF-8")))

  @Test def otherOutputGivesTestCase(): Unit = {
    val tcg = new TestCaseGeneratorBackupNoDepr("P", "P", load(xml), load(xml.replace("b!", "c!")))
    val (ok, depth, model) = tcg.languageInclusion(3)
    assertEquals((true, 2), (ok, depth))
    val tc = tcg.generateTC(model.get)
    assertTrue(tc, tc.contains("\"obs a\"") && tc.contains("\"obs c\""))
  }

  @Test def equalTemplatesGiveNoModel(): Unit =
    assertEquals((true, 4, None), new TestCaseGeneratorBackupNoDepr("P", "P", load(xml), load(xml)).languageInclusion(3))
}
