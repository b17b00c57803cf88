package main.scala.incrementalTCG.ast.operation

import main.scala.incrementalTCG.ast.Nta
import org.junit.Test
import org.junit.Assert._

class GraphOpsTest {
  /** Actions that neither side synchronises on interleave: each side moves on its own. */
  @Test def interleavesSharedNonSyncActions(): Unit = {
    val nta = GraphOps.instantiateTemplates(Nta.loadUppaalSystem(getClass.getResource("/mut.xml").getPath))
    val p = nta.templates("P_0")
    val product = GraphOps.parallelComposition(p, p.clone(nta, "Q"))
    assertEquals(9, product.locations.size)
    assertEquals(18, product.transitions.size)
  }
}
