package main.scala.incrementalTCG.ast

import java.io.File

import main.scala.incrementalTCG.ast.operation.GraphOps
import org.junit.Test
import org.junit.Assert._

class NtaTest {
  private def describe(nta: Nta) = nta.templates.values.map(t =>
    (t.name, t.init, t.locations.values.map(l => (l.name, l.locationName, l.invariant.map(_.toString))).toList,
      t.transitions.map(tr => (tr.source.name, tr.target.name, Label.getSelectString(tr.symbols),
        Seq(tr.guard, tr.synchronisation, tr.assignment).map(_.map(_.toString)))).toList)).toList

  @Test def loadSaveLoad(): Unit = {
    val nta = GraphOps.instantiateTemplates(Nta.loadUppaalSystem(getClass.getResourceAsStream("/RoundTrip.xml")))
    val file = File.createTempFile("RoundTrip", ".xml")
    file.deleteOnExit()
    Nta.saveUppaalSystem(nta, file.getPath, true)
    val again = Nta.loadUppaalSystem(file.getPath)

    assertEquals(List("Q", "P_0", "P_1", "P_2"), again.templates.keys.toList)
    assertEquals("ack[1]!", again.templates("P_1").transitions.head.synchronisation.get.toString)
    assertEquals(describe(nta), describe(again))
  }
}
