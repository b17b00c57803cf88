package main.scala.incrementalTCG.tcg

import org.junit.Test
import org.junit.Assert._
import main.scala.incrementalTCG.ast.Nta

class LanguageInclusionCheckerTest {
  private val system = Nta.loadUppaalSystem(getClass.getResourceAsStream("/lic.xml"))
  private def check(mutant: String) = new LanguageInclusionChecker(
    new TemplateWithContext("S", system.templates("S")), new TemplateWithContext("I", system.templates(mutant)), system).boundedLanguageInclusion(4)
  private def tcg(env: String) = new IncrementalTestCaseGenerator("S", "M", Seq(env), system, true).languageInclusion(3, 1)._3

  @Test def includedMutantHasNoCounterExample(): Unit = {
    val (included, _, ce) = check("G")
    assertTrue(included)
    assertEquals(None, ce)
  }

  // M answers a? with c!, which S allows only before a?.
  @Test def disallowedOutputGivesCounterExample(): Unit = {
    val (included, k, ce) = check("M")
    assertFalse(included)
    assertEquals(2, k)
    assertEquals(Seq("m0", "m1", "m0"), ce.get.locationsMutant.map(_.location.name))
    assertEquals(Seq("s0", "s1"), ce.get.locationsSpec.map(_.location.name))
    assertEquals(Seq(1, 3), ce.get.transitionsMutant.map(_.number))
    assertEquals(Seq(1), ce.get.transitionsSpec.map(_.number))
  }

  @Test def environmentDrivingTheTraceGivesTestCase(): Unit = assertTrue(tcg("E").isDefined)

  // F sends a! only after b?, which the counterexample never outputs first.
  @Test def environmentUnableToDriveGivesNone(): Unit = assertEquals(None, tcg("F"))
}
