/*
 * JUnit checks on Nta. One test loads an UPPAAL model, instantiates its templates, saves and
 * reloads it, and compares summaries of both models. The other test parses clock constraints and
 * checks the text their rewrites produce.
 */
package main.scala.incrementalTCG.ast

import java.io.File

import main.scala.incrementalTCG.ast.operation.GraphOps
import main.scala.incrementalTCG.compiler.parser.UppaalParserHelper
import org.junit.Test
import org.junit.Assert._

class NtaTest {
  /**
   * Reduces each template to tuples of names, init, committed flags and toString forms of
   * invariants, selects, guards, synchronisations and assignments, so two loads of the same model
   * compare equal whatever their object identities.
   */
  private def describe(nta: Nta) = nta.templates.values.map(t =>
    (t.name, t.init, t.locations.values.map(l => (l.name, l.locationName, l.committed, l.invariant.map(_.toString))).toList,
      t.transitions.map(tr => (tr.source.name, tr.target.name, Label.getSelectString(tr.symbols),
        Seq(tr.guard, tr.synchronisation, tr.assignment).map(_.map(_.toString)))).toList)).toList

  @Test def loadSaveLoad(): Unit = {
    // The key assertion below expects instances P_0 to P_2 next to Q, so the file that is saved
    // and reloaded already holds the instantiated copies.
    val nta = GraphOps.instantiateTemplates(Nta.loadUppaalSystem(getClass.getResourceAsStream("/RoundTrip.xml")))
    val file = File.createTempFile("RoundTrip", ".xml")
    file.deleteOnExit()
    Nta.saveUppaalSystem(nta, file.getPath, true)
    val again = Nta.loadUppaalSystem(file.getPath)

    assertEquals(List("Q", "P_0", "P_1", "P_2"), again.templates.keys.toList)
    assertEquals("ack[1]!", again.templates("P_1").transitions.head.synchronisation.get.toString)
    assertEquals(describe(nta), describe(again))
  }

  @Test def clockConstraintRewrites(): Unit = {
    val nta = new Nta()
    UppaalParserHelper.parseDeclarations("clock x; clock y; int a; int b;", nta)
    // The transition gives the parser a template scope, and that scope already knows the clocks
    // and ints declared above.
    val t = new Transition(parent = new Template("P", nta))
    def parse(s: String) = UppaalParserHelper.parseExpression(s, t).get
    // a strict shift makes every bound of a conjunction strict
    assertEquals("((x) < (7)) && ((y) < (5))", parse("x <= 5 && y <= 3").addD("x", ConstantExpression("2"), "<").toString)
    // Unlike addD, which folds 5 + 2 into 7, minusD keeps the subtraction unevaluated as (5) -
    // (2).
    assertEquals("((x) < ((5) - (2))) && ((y) < ((3) - (2)))", parse("x <= 5 && y <= 3").minusD("x", ConstantExpression("2"), "<").toString)
    // a conjunction of plain identifiers has nothing to rewrite and is kept
    assertEquals("((a) && (b)) && ((y) <= (8))", parse("a && b && x <= 5").replaceFutureConstraintEqu(parse("y == 3")).get.toString)
    // A parsed identifier must not equal an empty ExpressionList.
    assertFalse(parse("x") == new ExpressionList)
  }
}
