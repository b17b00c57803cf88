package main.scala.incrementalTCG.tcg

import org.junit.Test
import org.junit.Assert._
import main.scala.incrementalTCG.ast.{Nta, Template}
import z3.scala.{Z3Config, Z3Context}

class LanguageInclusionCheckerTest {
  private val system = Nta.loadUppaalSystem(getClass.getResourceAsStream("/lic.xml"))
  private def checker(mutant: String) = new LanguageInclusionChecker(
    new TemplateWithContext("S", system.templates("S")), new TemplateWithContext("I", system.templates(mutant)), system)
  private def check(mutant: String) = checker(mutant).boundedLanguageInclusion(4)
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

  // A second call with a larger bound goes on at the depth where the first one stopped.
  @Test def laterCallResumesAtNextDepth(): Unit = {
    val c = checker("M")
    assertTrue(c.boundedLanguageInclusion(1)._1)
    assertEquals(2, c.boundedLanguageInclusion(4)._2)
  }

  // D's guard "x < 0 || x != 2 && !(x >= 0)" never holds, as clocks are not negative, so D is included.
  @Test def disjunctionInequalityAndNegationInGuard(): Unit = assertTrue(check("D")._1)

  // B outputs b! first, so the counterexample has one step and still ends in the accepting location.
  @Test def oneStepCounterExampleReachesAccept(): Unit = {
    val t = check("B")._3.get.getTemplate("CE", system, false)
    assertEquals(Seq(LanguageInclusionCounterExample.acceptStateName), t.transitions.map(_.target.name))
  }

  // (1, 12) and (11, 2) are two states of the product.
  @Test def productOfNumberedLocations(): Unit = {
    val (a, b) = (system.templates("N1"), system.templates("N2"))
    assertEquals(2, checker("G").computeNewMutant("P", a, Template.getIO(a), b, Template.getIO(b)).locations.size)
  }

  // The model gives locations_R by its default value only, so every step takes that value.
  @Test def witnessStepsWithoutEntriesTakeTheDefault(): Unit = {
    val z3 = new Z3Context(new Z3Config("MODEL" -> true))
    z3.assertCnstr(z3.parseSMTLIB2String("(declare-const solLength Int) (declare-fun locations_R (Int) Int) " +
      "(assert (= solLength 3)) (assert (forall ((k Int)) (= (locations_R k) 1)))"))
    val w = WitnessTrace(new TemplateWithContext("R", system.templates("S")), new scala.collection.mutable.LinkedHashMap(), z3.checkAndGetModel()._2)
    assertEquals(Seq("s0", "s0", "s0"), w.locations.map(_.location.name))
  }

  @Test def environmentDrivingTheTraceGivesTestCase(): Unit = assertTrue(tcg("E").isDefined)

  // F sends a! only after b?, which the counterexample never outputs first.
  @Test def environmentUnableToDriveGivesNone(): Unit = assertEquals(None, tcg("F"))
}
