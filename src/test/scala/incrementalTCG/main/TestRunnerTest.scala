/*
 * Copies a model to the fixed path TestRunner reads, runs it, and checks its saved copy and the
 * product template P0_P1, whose locations pair names as s0_t0.
 */
package main.scala.incrementalTCG.main

import java.io.File
import java.nio.file.{Files, Paths}
import org.junit.Test
import org.junit.Assert._
import main.scala.incrementalTCG.ast.Nta

class TestRunnerTest {
  // TestRunner's file names are relative, so on Linux they are files of the working directory.
  @Test def savesTheModelAndTheProductOfP0AndP1(): Unit = {
    val base = "D:\\svn\\PublicFBTCG\\trunk\\momut\\timedautomata\\tests\\LanguageInclusionNonDet"
    val files = Seq("", "Load", "Mult").map(s => new File(base + s + ".xml"))
    try {
      // Files.copy throws if the target already exists; the finally block removes all three files
      // so a later run can copy again.
      Files.copy(Paths.get("src/test/resources/P0P1.xml"), files(0).toPath)
      TestRunner.main(Array())
      assertEquals(Seq("P0", "P1"), Nta.loadUppaalSystem(files(1).getPath).templates.keys.toSeq)
      val mult = Nta.loadUppaalSystem(files(2).getPath).templates("P0_P1")
      assertEquals(Seq("s0_t0 a! s1_t1", "s1_t1 b! s0_t0"), mult.transitions.map(t => s"${t.source.name} ${t.synchronisation.get} ${t.target.name}"))
    } finally files.foreach(_.delete())
  }
}
