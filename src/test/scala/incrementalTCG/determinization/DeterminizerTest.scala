package main.scala.incrementalTCG.determinization

import java.io.File

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.tcg.initial.TestCaseGeneratorBackupNoDepr
import org.junit.Assert._
import org.junit.Test

import scala.collection.immutable.HashMap

/**
 * Runs the outputs as timed automata: a trace is a list of (delay, action), and a run set holds
 * (location, clock values). det1.xml has one clock, two a? with overlapping guards, a cycle and a
 * transition that can never be taken; eps.xml has two clocks and a silent step between 2 and 4.
 */
class DeterminizerTest {
  private def load(m: String) = Nta.loadUppaalSystem(getClass.getResourceAsStream("/" + m))

  /** saves and loads again */
  private def reload(nta: Nta) = {
    val f = File.createTempFile("det", ".xml")
    Nta.saveUppaalSystem(nta, f.getPath, false)
    Nta.loadUppaalSystem(f.getPath).templates.head._2
  }

  private def ev(e: Expression, v: Map[String, Double]): Double = e match {
    case b: BinOp =>
      val (l, r) = (ev(b.left, v), ev(b.right, v))
      def t(c: Boolean) = if (c) 1.0 else 0.0
      b.operator match {
        case "and" | "&&" => t(l != 0 && r != 0)
        case "or" => t(l != 0 || r != 0)
        case "-" => l - r
        case "<" => t(l < r)
        case "<=" => t(l <= r)
        case ">" => t(l > r)
        case ">=" => t(l >= r)
        case "==" => t(l == r)
      }
    case c: ConstantExpression => if (c.value == "true") 1 else c.value.toDouble
    case i: IdentifierExpression => v(i.symbol.name)
  }

  private def holds(e: Option[Expression], v: Map[String, Double]) = e.forall(ev(_, v) != 0)

  /** the runs of t after the trace (silent steps not taken, action "" a delay alone); with det, fails if two transitions are enabled together */
  private def run(t: Template, trace: List[(Double, String)], det: Boolean) =
    trace.foldLeft(Set((t.locations(t.init), Determinizer.clocksOf(t).map(_.name -> 0.0).toMap))) { case (rs, (d, a)) =>
      rs.map(r => (r._1, r._2.map(c => c._1 -> (c._2 + d)))).filter(r => holds(r._1.invariant, r._2)).flatMap { case (l, v) if a == "" => Set((l, v))
      case (l, v) =>
        val en = t.transitions.filter(tr => tr.source == l && tr.synchronisation.get.toString == a && holds(tr.guard, v))
        if (det) assertTrue(t.name + " not deterministic", en.size <= 1)
        en.map(tr => (tr.target, v.map(c => c._1 -> (if (Determinizer.resets(tr)(c._1)) 0.0 else c._2)))).filter(r => holds(r._1.invariant, r._2))
      }
    }.nonEmpty

  private val det1Traces = {
    val steps = for (d <- List(0, 0.5, 1, 1.5, 2, 3, 4.5); a <- List("a?", "b!", "c!")) yield (d, a)
    for (x <- steps; y <- steps; z <- steps) yield List(x, y, z)
  }

  private def sameTraces(in: Template, out: Template) = {
    assertFalse(out.transitions.exists(Determinizer.isEps))
    for (tr <- det1Traces) assertEquals(tr.toString, run(in, tr, false), run(out, tr, true))
  }

  @Test def determinizeWithoutSilentSteps(): Unit = {
    val nta = load("det1.xml")
    val in = nta.templates.head._2
    val d = new Determinizer()
    for (m <- List[Nta => Nta](new UnfoldRemovalDetNoFinalStates().doAll(_, 3), d.determinizeClassicImproved(_, 3),
      d.determinizeSubsetconstr(_, 3), d.determinizeIncrementallyMerge(_, 3)))
    {
      sameTraces(in, reload(m(nta)))
      // the project's checker, the deterministic output as the specification (with the nondeterministic
      // input as the specification it follows one run of it and reports a at 2, b at 3, which l2 allows)
      assertEquals(None, new TestCaseGeneratorBackupNoDepr("P", "P", m(nta), nta).languageInclusion(3)._3)
    }
  }

  @Test def unfoldToTreeWithOwnClocks(): Unit = {
    val nta = load("det1.xml")
    val t = reload(new Determinizer().unfoldAutomata(nta, 3))
    // a tree: one incoming transition for each location but the root, each transition resetting one clock
    assertEquals(t.locations.size - 1, t.transitions.map(_.target).distinct.size)
    assertTrue(t.transitions.forall(tr => tr.target.name != t.init && Determinizer.resets(tr).size == 1))
    for (tr <- det1Traces) assertEquals(tr.toString, run(nta.templates.head._2, tr, false), run(t, tr, false))
  }

  @Test def removeUnsatTrans(): Unit = {
    val t = reload(new Determinizer().removeUnsatTrans(load("det1.xml")))
    assertEquals(List("l0", "l1", "l2"), t.locations.values.map(_.getName.get).toList)
    assertEquals(4, t.transitions.size)
  }

  // "Aa" and "BB" have the same string hash, so the two states' hashes are equal too.
  @Test def detStatesEqualByTheirFields(): Unit = {
    val l = load("det1.xml").templates.head._2.locations.head._2
    def s(acc: String) = new DetState(l, Nil, 0, 0, HashMap(), Nil, None, Nil, None, acc, None, 0)
    assertEquals(s("Aa").hashCode, s("BB").hashCode)
    assertTrue(s("Aa") == s("Aa") && s("Aa") != s("BB") && !s("Aa").equals("Aa") && !s("Aa").equals(null))
  }

  /**
   * eps.xml by hand: a at t1 <= 4 (the invariant of l1); then b directly at t2 < 1, or after the
   * silent step at te in [max(2, t1), 4], at t2 in [te, te + 1], so t2 in [max(2, t1), 5]; after a,
   * time can pass without bound (after the silent step).
   */
  @Test def determinizeWithSilentStep(): Unit = {
    val nta = load("eps.xml")
    val d = new Determinizer()
    val traces = List(List(0.5 -> "a!", 0.3 -> "b?") -> true, List(0.5 -> "a!", 1.0 -> "b?") -> false,
      List(0.5 -> "a!", 1.5 -> "b?") -> true, List(3.0 -> "a!", 2.0 -> "b?") -> true, List(3.0 -> "a!", 2.5 -> "b?") -> false,
      List(4.0 -> "a!", 0.0 -> "b?") -> true, List(4.5 -> "a!") -> false, List(1.0 -> "a!", 9.0 -> "b?") -> false,
      List(1.0 -> "a!", 9.0 -> "a!") -> false, List(1.0 -> "a!", 9.0 -> "") -> true)
    for (m <- List[Nta => Nta](new UnfoldRemovalDetPriorityFinal().doAll(_, 3), d.determinizeClassicImproved(_, 3), d.determinizeSubsetconstr(_, 3))) {
      val t = reload(m(nta))
      assertFalse(t.transitions.exists(Determinizer.isEps))
      for ((tr, ok) <- traces) assertEquals(tr.toString, ok, run(t, tr, true))
    }
  }
}
