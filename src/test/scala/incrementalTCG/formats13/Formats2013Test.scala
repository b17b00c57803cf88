package main.scala.incrementalTCG.formats13

import org.junit.Test
import org.junit.Assert._
import main.scala.incrementalTCG.ast.Nta
import main.scala.incrementalTCG.ast.operation.GraphOps
import main.scala.incrementalTCG.tcg.IncrementalTestCaseGenerator

class Formats2013Test {
  private val system = GraphOps.instantiateTemplates(Nta.loadUppaalSystem(Formats2013.getClass.getResourceAsStream("DiningPhilsWorking.xml")))

  // First run of "Incr. w. 1x backtracking": the depth-4 counterexample is refused by Phil_2_2 and
  // refined away, the depth-5 one is a test case.
  @Test def oneRefinementThenTestCase(): Unit = {
    val (success, depth, model) = new IncrementalTestCaseGenerator("Phil_1_3", "Phil_1_Mutant_BrainteaserIn_RightForkIn",
      Seq("Phil_2_2"), system, false).languageInclusion(10, 5)
    assertTrue(success)
    assertEquals(5, depth)
    assertTrue(model.isDefined)
  }

  // First run of "Incr. Backtracking" (depth 5): every counterexample is spurious.
  @Test def spuriousCounterExamplesGiveNoTestCase(): Unit = {
    val (success, _, model) = new IncrementalTestCaseGenerator("Phil_1_3", "Phil_1_Mutant_BrainteaserIn",
      Seq("Phil_2_2", "Phil_2_1", "Phil_2_0"), system, true).languageInclusion(5, 5)
    assertTrue(success)
    assertEquals(None, model)
  }
}
