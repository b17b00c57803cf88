package main.scala.incrementalTCG.mutation

import org.junit.Test
import org.junit.Assert._
import main.scala.incrementalTCG.ast.{Nta, Transition}
import main.scala.incrementalTCG.ast.operation.GraphOps

class MutatorTest {
  private val spec = GraphOps.instantiateTemplates(Nta.loadUppaalSystem("src/test/resources/mut.xml"))
  private val mutator = new Mutator(spec)
  private def trans(n: Nta) = n.templates("P_0").transitions
  /** indices of the transitions of P_0 that differ from the spec's */
  private def changed(n: Nta) = trans(spec).indices.filter(i => trans(spec)(i).toXml.toString != trans(n)(i).toXml.toString)

  // Redirections onto the current target (source) give no mutant; the new end is the mutant's own location.
  @Test def redirectionsToTheSameLocationGiveNoMutant(): Unit = {
    for ((ms, end) <- Seq((mutator.changeTarget("P_0"), (t: Transition) => t.target), (mutator.changeSource("P_0"), (t: Transition) => t.source))) {
      val all = ms.toList
      assertEquals(6, all.size)
      all.foreach { n =>
        val Seq(i) = changed(n)
        assertSame(n.templates("P_0").locations(end(trans(n)(i)).name), end(trans(n)(i)))
      }
    }
  }

  // Both countdowns end with transition 0; removing the only reset leaves no assignment.
  @Test def labelsAndResetsReachEveryTransition(): Unit = {
    assertEquals(List(List("a?", "b!", "b!"), List("a?", "b!", "a?"), List("b!", "b!", "a?")),
      mutator.changeLabel("P_0").map(n => trans(n).map(_.synchronisation.get.toString).toList).toList)
    assertEquals(List(List("x = 0", "", "x = 0"), List("x = 0", "x = 0", ""), List("", "", "")),
      mutator.changeClockResets("P_0").map(n => trans(n).map(_.assignment.fold("")(_.toStringSimple)).toList).toList)
  }

  // P has a transition without synchronisation, Q neither an output nor a clock.
  @Test def transitionsWithoutLabelOutputOrClock(): Unit = {
    val m = new Mutator(Nta.loadUppaalSystem("src/test/resources/unlabelled.xml"))
    assertEquals(List(3, 0, 0), List(m.changeLabel("P").size, m.changeLabel("Q").size, m.changeClockResets("Q").size))
  }

  @Test def sinkSwallowsInputsButNotTheSilentOne(): Unit = {
    val silent = new Mutator(Nta.loadUppaalSystem("src/test/resources/silent.xml")).mutantsSinkState("P").next()
    assertEquals(List("a?"), silent.templates("P").transitions.filter(_.source.name == "mutation").map(_.synchronisation.get.toString).toList)
  }
}
