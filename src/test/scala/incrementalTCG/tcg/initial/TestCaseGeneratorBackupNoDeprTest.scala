package main.scala.incrementalTCG.tcg.initial

import java.io.ByteArrayInputStream

import main.scala.incrementalTCG.ast.Nta
import org.junit.Test
import org.junit.Assert._

/**
 * Language inclusion through Z3 on Tcg.xml: P against itself, and against P with output b! made c!.
 * On TcgInputs.xml, with every generator: S<n> is the specification of implementation I<n>.
 */
class TestCaseGeneratorBackupNoDeprTest {
  private val xml = scala.io.Source.fromInputStream(getClass.getResourceAsStream("/Tcg.xml")).mkString
  private def load(s: String) = Nta.loadUppaalSystem(new ByteArrayInputStream(s.getBytes("UTF-8")))
  private val inputs = Nta.loadUppaalSystem(getClass.getResourceAsStream("/TcgInputs.xml"))
  /** The model of each generator's check up to depth 3, or None. */
  private def models(s: String, i: String) = Seq(
    new TestCaseGenerator(s, i, inputs, inputs).languageInclusion(3)._3,
    new TestCaseGeneratorBackup(s, i, inputs, inputs).languageInclusion(3)._3,
    new TestCaseGeneratorBackup2(s, i, inputs, inputs).languageInclusion(3)._3,
    new TestCaseGeneratorBackupNoDepr(s, i, inputs, inputs).languageInclusion(3)._3)

  @Test def otherOutputGivesTestCase(): Unit = {
    val tcg = new TestCaseGeneratorBackupNoDepr("P", "P", load(xml), load(xml.replace("b!", "c!")))
    val (ok, depth, model) = tcg.languageInclusion(3)
    assertEquals((true, 2), (ok, depth))
    val tc = tcg.generateTC(model.get)
    assertTrue(tc, tc.contains("\"obs a\"") && tc.contains("\"obs c\""))
  }

  @Test def equalTemplatesGiveNoModel(): Unit = {
    assertEquals((true, 4, None), new TestCaseGeneratorBackupNoDepr("P", "P", load(xml), load(xml)).languageInclusion(3))
    assertEquals(None, new TestCaseGeneratorBackup2("P", "P", load(xml), load(xml)).languageInclusion(3)._3)
    assertEquals(Seq(None, None, None, None), models("I1", "I1")) // guards with !=
    assertEquals(Seq(None, None, None, None), models("S4", "S4")) // no transition after step 1
  }

  @Test def failStateIsTheNumberOfActionsPlusOne(): Unit = {
    val tcg = new TestCaseGenerator("P", "P", load(xml), load(xml.replace("b!", "c!")))
    val tc = tcg.generateTC(tcg.languageInclusion(3)._3.get)
    assertTrue(tc, tc.endsWith("(4, \"obs fail\", 4)\n"))
    val backup = new TestCaseGeneratorBackup("P", "P", load(xml), load(xml.replace("b!", "c!")))
    val tc2 = backup.generateTC(backup.languageInclusion(3)._3.get)
    assertTrue(tc2, tc2.endsWith("(3, \"obs fail\", 3)\n"))
  }

  /** An ignored input changes no variable, and is ignored only where no transition takes it. */
  @Test def ignoredInputsLeaveTheStateAsItIs(): Unit = {
    assertEquals(Seq(None, None, None, None), models("S1", "I1"))
    assertEquals(Seq(None, None, None, None), models("S2", "I2"))
  }

  @Test def copyOfAVariableReadsItsValueBeforeTheStep(): Unit =
    assertEquals(None, new TestCaseGeneratorBackupNoDepr("S3", "I3", inputs, inputs).languageInclusion(3)._3)
}
