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

  /** (1, 12) and (11, 2) are two locations of the product, not one. */
  @Test def productOfNumberedLocations(): Unit = {
    val nta = Nta.loadUppaalSystem(getClass.getResource("/lic.xml").getPath)
    assertEquals(4, GraphOps.parallelComposition(nta.templates("N1"), nta.templates("N2")).locations.size)
  }
}
