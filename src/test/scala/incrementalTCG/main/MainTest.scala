package main.scala.incrementalTCG.main

import java.io.{ByteArrayOutputStream, File, PrintWriter}
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import main.scala.incrementalTCG.ast.Nta

class MainTest {
  private val model = "src/test/resources/mut.xml"
  private def run(args: String*): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(Main.main(args.toArray))
    out.toString
  }
  private def dir() = Files.createTempDirectory("cli").toString + "/"
  private def operators(ops: String*) = { val f = File.createTempFile("ops", ".txt"); new PrintWriter(f) { write(ops.mkString("\n")); close() }; f.getPath }

  // Main exits on these before loading, so they are run as Main runs them: parse, then validate.
  @Test def argumentErrors(): Unit = {
    for ((args, n) <- Seq(Nil -> 0, Seq("a.xml", "b.xml") -> 2, Seq("a.xml", "-unknown") -> 2)) {
      val cmd = new CommandLineArguments
      CommandLineArguments.WorkAroundScalaLimitations.createJCommander(cmd).parse(args: _*)
      assertFalse(cmd.validate())
      assertEquals(s"One argument expected, $n found.", cmd.errors.toString.trim)
    }
  }

  @Test def mutantsPerOperatorEachLoading(): Unit = {
    val d = dir()
    assertTrue(run(model, "-m", d, "-t", "P_0", "-d", "3").contains(s"$model 3 $d   P_0"))
    val names = new File(d).list.toSeq
    assertEquals(Map("OfByOne" -> 2, "ChangeClockReset" -> 3, "ChangeLabel" -> 3, "ChangeTarget" -> 6, "SinkState" -> 3, "ChangeSource" -> 6, "ChangeGuard" -> 4),
      names.groupBy(_.replaceAll("^mut\\.xml\\.Mutant|_\\d+\\.xml$", "")).mapValues(_.size))
    names.foreach(n => Nta.loadUppaalSystem(d + n))
    val d2 = dir()
    run(model, "-m", d2, "-t", "P_0", "-operators", operators("SelfLoop"))
    assertEquals(Set("mut.xml.MutantSelfLoop_0.xml", "mut.xml.MutantSelfLoop_1.xml", "mut.xml.MutantSelfLoop_2.xml"), new File(d2).list.toSet)
  }

  @Test def operatorsList(): Unit =
    assertTrue(run(model, "-operatorsList").contains("(OfByOneFault,ChangeClockReset,ChangeLabel,ChangeTarget,SinkState,ChangeSource,ChangeGuard,SelfLoop)"))

  // The silent step waits at least 1 and resets x, so b! comes at x >= 1 after a? (no upper bound).
  @Test def silentTransitionsRemoved(): Unit = {
    val out = dir() + "noeps.xml"
    run("src/test/resources/silent.xml", "-rem_old", out, "-d", "3")
    val t = Nta.loadUppaalSystem(out).templates("P").transitions
    assertFalse(t.exists(_.synchronisation.get.toString.contains("epsilon")))
    assertEquals(Some("1 <= x"), t.find(_.synchronisation.get.toString == "b!").get.guard.map(_.toStringSimple))
  }

  // The copy of a? that skips the silent step gets the step's enabling condition, as strict as the step's bounds
  // (epsUpper: x <= 3, x not reset on a?; epsTwoClocks: 7 <= x <= 10 and y <= 4, y reset on a?); b! resets y
  // again, so y <= 2 after it stays. A silent step from the initial location needs no upper bound (epsInit).
  @Test def silentStepEnablingConditions(): Unit = {
    def guards(m: String) = {
      val out = dir() + "noeps.xml"
      run(s"src/test/resources/$m.xml", "-rem_old", out, "-d", "3")
      Nta.loadUppaalSystem(out).templates("P").transitions.map(_.guard.fold("")(_.toStringSimple)).toList
    }
    assertEquals(List("true", "true and x <= 3", "x <= 4", "y <= 2 and true"), guards("epsUpper"))
    assertEquals("true and x <= 10 and 3 <= x and x <= 10", guards("epsTwoClocks")(1))
    assertEquals(List("true and x >= 3"), guards("epsInit"))
  }

  // -um skips only mutants with an epsilon self-loop; one without synchronisation is determinized like the rest.
  @Test def mutantsWithUnlabelledSelfLoopDeterminized(): Unit = {
    val (d, d2) = (dir(), dir())
    run("src/test/resources/unlabelled.xml", "-m", d, "-um", d2, "-t", "P", "-d", "2", "-operators", operators("SinkState"))
    assertEquals(Set("unlabelled.xml.MutantSinkState_0.xml", "unlabelled.xml.MutantSinkState_1.xml", "unlabelled.xml.MutantSinkState_2.xml"),
      new File(d2).list.toSet)
  }

  // Against the model and against its determinization. ChangeSource_1 and _3 leave a location without transitions (a step with none); _2 moves b! before its guard.
  @Test def testCasesForDifferingMutants(): Unit = {
    val (d, tests) = (dir(), dir())
    run(model, "-m", d, "-t", "P_0", "-operators", operators("ChangeSource"))
    val out = run(model, "-tcg", d, "-tf", tests, "-t", "P_0", "-d", "3")
    assertEquals(Set("output_tcMutantChangeSource_2.aut"), new File(tests).list.toSet)
    assertTrue(out.contains("Mutant and Spec the same up to bound") && out.contains("Mean: "))
    val detTests = dir()
    run(model, "-det", dir() + "det.xml", "-tcg", d, "-tf", detTests, "-t", "P_0", "-d", "3")
    assertEquals(Set("output_tcMutantChangeSource_2.aut"), new File(detTests).list.toSet)
  }
}
