/*
 * Checks that UppaalParserHelper fills an Nta from a declaration string and parses guard,
 * synchronisation and assignment text in a transition's scope. It also checks that
 * CoerceConstants, once the template and transition are registered in the Nta, turns the bound of
 * a clock comparison into a double.
 */
package main.scala.incrementalTCG.compiler.parser

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.compiler.visitors.CoerceConstants
import org.junit.Test
import org.junit.Assert._

class UppaalParserHelperTest {
  @Test def parsesDeclarationsAndLabels(): Unit = {
    val nta = new Nta()
    UppaalParserHelper.parseDeclarations(
      "clock x; clock y; chan a, b, c[3]; int[0,5] i = 1; const int N = 3; typedef int[0,3] id_t; // comment", nta)
    for (n <- Seq("x", "y", "a", "c", "i", "N", "id_t")) assertTrue(n, nta.resolve(n).isDefined)
    assertEquals(Some(1), nta.resolve("i").get.asInstanceOf[Variable].initExpr)
    val t = new Transition(parent = new Template("P", nta))
    def print(s: String) = UppaalParserHelper.parseExpression(s, t).get.toString
    assertEquals(Seq("((x) >= (3)) && ((y) < (2))", "a!", "b?", "c[1]!"), Seq("x >= 3 && y < 2", "a!", "b?", "c[1]!").map(print))
    // Left-associative: parsed as (10 - 4) - 3, so the outer node's left operand is the first
    // subtraction.
    assertEquals("((10) - (4)) - (3)", print("10 - 4 - 3"))
    // Both = and := parse as assignments, and the comma-separated list prints joined by ;.
    assertEquals("((x) = (0)) ; ((y) := (1))", UppaalParserHelper.parseAssignment("x = 0, y := 1", t).get.toString)
    UppaalParserHelper.parseGuardDeclarations("j : int[0,3]", t)
    assertTrue(t.resolveLocal("j").isDefined)
  }

  @Test def coercesConstantsOfClockTerms(): Unit = {
    val nta = new Nta()
    UppaalParserHelper.parseDeclarations("clock x; int v;", nta)
    val template = new Template("P", nta)
    val t = new Transition(parent = template)
    t.guard = UppaalParserHelper.parseExpression("x - (v - 1) >= 2", t)
    template.transitions += t
    nta.templates += ("P" -> template)
    CoerceConstants.run(nta)
    // Only the bound 2 becomes 2.0; the 1 inside the clock term's subtraction keeps its integer
    // form.
    assertEquals("((x) - ((v) - (1))) >= (2.0)", t.guard.get.toString)
  }
}
