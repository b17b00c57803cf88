/*
 * Command-line driver that loads a network of automata from an XML file, instantiates its
 * templates, and runs whichever stages the parsed arguments select: mutant generation, unfolding,
 * epsilon removal and determinization, and bounded language-inclusion checks that write test
 * cases. Every stage starts from loadSystem, so it works on the instantiated network rather than
 * the raw file. Inclusion checks are bounded by languageInclusionMaxDepth, which main overwrites
 * from the depth argument before any check runs. equivTime sums, across calls, the time spent on
 * mutants found equal up to that bound. Parallel products are registered in the loaded network's
 * template map, so later steps can look them up by their joined name.
 */
package main.scala.incrementalTCG.main

import System.out
import main.scala.incrementalTCG.ast.Nta
import main.scala.incrementalTCG.ast.Template
import main.scala.incrementalTCG.ast.operation.{DotPrinter, GraphOps}
import main.scala.incrementalTCG.mutation.Mutator
import java.util.Calendar
import java.io.{File, PrintWriter}
import com.beust.jcommander.ParameterException
import main.scala.incrementalTCG.main.CommandLineArguments.WorkAroundScalaLimitations
import main.scala.incrementalTCG.tcg.initial.TestCaseGeneratorBackupNoDepr
import main.scala.incrementalTCG.determinization.{UnfoldRemovalDetPriorityFinal, UnfoldRemovalDetNoFinalStates, ETransRemover, Determinizer}
import io.Source
import main.scala.incrementalTCG.tcg.{TemplateWithContext, LanguageInclusionChecker, IncrementalTestCaseGenerator}

object Main {
  /**
   * Bound used by every language-inclusion check here; the default 12 holds only until main copies
   * the depth argument into it.
   */
  var languageInclusionMaxDepth = 12
  /**
   * Milliseconds summed over runLanguageInclusionTest calls that found no distinguishing model. It
   * is never reset, so it grows across all mutants of one run, and main prints the total.
   */
  var equivTime:Double = 0;

  /**
   * Parses the file and instantiates its templates. Callers that need an independent copy call
   * this again rather than reuse an Nta, because runParallelProduct and the full product check add
   * templates to the network they are given.
   */
  private def loadSystem(fname: String): Nta = {
    val ast = Nta.loadUppaalSystem(fname)
    GraphOps.instantiateTemplates(ast)
  }

  /**
   * Runs each selected mutation operator on the named template, matching names exactly against
   * mutationOperators, so an unknown name is ignored. Each operator numbers its mutants from 0 in
   * iterator order, giving files such as base.MutantChangeGuard_0.xml, and the counter restarts
   * for every operator. Mutants are taken one at a time and none are kept, so with saveResults
   * false the iterators are only drained.
   */
  private def runMutations(outputFileNameBase: String, templateName: String, instAst: Nta, mutationOperators : List[String], saveResults : Boolean) {
    val mutator: Mutator = new Mutator(instAst)

    if (mutationOperators.contains ( "SinkState") ) {
      val sinkMutants: Iterator[Nta] = mutator.mutantsSinkState(templateName)
      var cntr = 0;
      sinkMutants.foreach(e => {
        // Only the sink-state operator prints each mutant's file name, and it prints the name
        // whether or not the mutant is saved.
        println(outputFileNameBase + ".MutantSinkState_%s.xml".format(cntr))
        // save resulting mutants
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantSinkState_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
      println("Sink Mutations Done: %s".format(Calendar.getInstance().getTime))
    }
    // SelfLoop is missing from main's default operator list, so it runs only when it is named in
    // an operators file.
    if (mutationOperators.contains ( "SelfLoop") ) {
      // mutations that add transitions to the automaton
      var cntr = 0;
      val loopMutants: Iterator[Nta] = mutator.mutantsSelfLoop(templateName)
      loopMutants.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantSelfLoop_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
    if (mutationOperators.contains ( "ChangeTarget") ) {
      var cntr = 0;
      val changeTargetMutants: Iterator[Nta] = mutator.changeTarget(templateName)
      changeTargetMutants.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantChangeTarget_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
    if (mutationOperators.contains ( "ChangeSource") ) {
      var cntr = 0;
      val changeSource: Iterator[Nta] = mutator.changeSource(templateName)
      changeSource.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantChangeSource_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
    // The operator name and the file suffix keep the spelling OfByOne, so an operators file must
    // say OfByOneFault exactly.
    if (mutationOperators.contains ( "OfByOneFault") ) {
      // manipulation of constants in guards
      var cntr = 0;
      val offByOne: Iterator[Nta] = mutator.mutantsOfByOne(templateName)
      offByOne.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantOfByOne_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
    if (mutationOperators.contains ( "ChangeLabel") ) {
      var cntr = 0;
      val changeLabel = mutator.changeLabel(templateName)
      changeLabel.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantChangeLabel_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
    if (mutationOperators.contains ( "ChangeClockReset") ) {
      var cntr = 0;
      val changeClockResets = mutator.changeClockResets(templateName)
      changeClockResets.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantChangeClockReset_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
    if (mutationOperators.contains ( "ChangeGuard") ) {
      var cntr = 0;
      val changeGuards = mutator.changeGuard(templateName)
      changeGuards.foreach(e => {
        if (saveResults)
          Nta.saveUppaalSystem(
            e,
            outputFileNameBase + ".MutantChangeGuard_%s.xml".format(cntr),
            false
          )
        cntr += 1
      })
    }
  }

  /**
   * Loads the mutant from its own file and checks it against instAst under the same template name.
   * The output name is the suffix from the last capital M onward: dir/a.xml.MutantSinkState_3.xml
   * gives MutantSinkState_3.xml, so each mutant file from runMutations maps to its own test file.
   * The printed time includes loading the check result and writing the test case.
   */
  private def runLanguageInclusionTestExt(outputFileNameBase: String, templateName: String, instAst: Nta, inputFileName: String) {
    val mutant = loadSystem(inputFileName)
    val start = System.currentTimeMillis()
    runLanguageInclusionTest(outputFileNameBase, templateName, templateName, instAst, mutant, inputFileName.substring(inputFileName.lastIndexOf("M")));
    println(System.currentTimeMillis()-start)
  }

  /**
   * Builds the implementation from the first self-loop mutant of the template; Iterator.next
   * throws NoSuchElementException if the operator yields none. The mutant is saved next to the
   * output base before checking. Spec and implementation share the template name but come from
   * different networks.
   */
  private def runLanguageInclusionTest(outputFileNameBase: String, templateName: String, instAst: Nta, inputFileName: String) {
    //just using first mutant generated
    val mutant = new Mutator(instAst).mutantsSelfLoop(templateName).next()
    Nta.saveUppaalSystem(
      mutant,
      outputFileNameBase + ".TCGSelfLoop.xml",
      true
    );
    println("Mutant Ready: %s".format(Calendar.getInstance().getTime))

    runLanguageInclusionTest(outputFileNameBase, templateName, templateName, instAst, mutant, inputFileName);
  }

  /**
   * Bounded check of templateImp in impAst against templateSpec in specAst, returning (success,
   * depth reached, optional model). A model means a difference was found, and it is turned into a
   * test case. No model adds this call's elapsed time to equivTime. A failed check returns early,
   * so no file is written and no time is counted.
   */
  private def runLanguageInclusionTest(outputFileNameBase: String, templateSpec: String, templateImp: String, specAst: Nta, impAst: Nta, inputFileName: String) {
    // Closes the writer even when write throws; the exception still propagates to the caller.
    def writeToFile(p: String, s: String) {
      val pw = new PrintWriter(new File(p))
      try {
        pw.write(s);
      } finally {
        pw.close()
      }
    }
    // TCG initial setup
    val tcg = new TestCaseGeneratorBackupNoDepr(
      templateSpec,
      templateImp,
      specAst,
      impAst
    )

    // start language inclusion check
    val start = System.currentTimeMillis()
    // The bound is read from the shared field at call time, so main must set it before any check
    // runs.
    val (success, depth, model) = tcg.languageInclusion(languageInclusionMaxDepth)
    if (!success) {
      println("Error during language inclusion check")
      return
    }
    if (model != None) {
      // Directory part of the final output path: for base tests/output_tc and name
      // MutantSinkState_3.xml it is tests. A path with no slash, or whose only slash is at index
      // 0, gives an empty string, and no directory is made.
      val base: String = if ((outputFileNameBase + inputFileName).lastIndexOf("/") > 0) {
        (outputFileNameBase + inputFileName).substring(
          0,(outputFileNameBase + inputFileName).lastIndexOf("/")
        )
      } else {""}
      // File.mkdir creates one directory level only and returns false, without throwing, when the
      // directory exists or cannot be created.
      if (!base.isEmpty) {
        (new File(base)).mkdir()
      }
      val test = tcg.generateTC(model.get)
      println(test)

      // Dropping the last four characters replaces a .xml suffix: tests/output_tc plus
      // MutantSinkState_3.xml gives tests/output_tcMutantSinkState_3.aut.
      writeToFile(
        outputFileNameBase + inputFileName.substring(
          0,inputFileName.length-4
        ) + ".aut",
        test
      )
    }
    else {
      println("Mutant and Spec the same up to bound %s".format(depth))
      equivTime = equivTime + System.currentTimeMillis() - start
    }
  }

  /**
   * Composes the named templates left to right, ((t0 || t1) || t2) and so on. Every intermediate
   * product is registered in instAst.templates and saved as a snapshot mult_1, mult_2 and so on.
   * Callers in this object then look up the final product as the operand names joined by
   * underscores. With a single name nothing is composed or saved, but the dot file is still
   * written; the final product is returned.
   */
  private def runParallelProduct(outputFileNameBase: String, templateNames : Seq[String], instAst : Nta) : Template = {
    var mult = instAst.templates(templateNames(0))
    val size = templateNames.size
    // build parallel composition iteratively
    for (i <- 1 until size) {
      println("Parallel comp %s".format(i))
      mult = GraphOps.parallelComposition(mult, instAst.templates(templateNames(i)))
      // This registration lets callers fetch the product by name later; it changes the shared Nta
      // in place.
      instAst.templates += (mult.name-> mult)
      Nta.saveUppaalSystem(
        instAst,
        outputFileNameBase + ".mult_%s.xml".format(i),
        true
      );
    }
    // Only the last product is drawn. The .mult.gv name has no index, so a second call with the
    // same base overwrites it, and the mult_i snapshots are overwritten too.
    DotPrinter.save(mult, outputFileNameBase + ".mult.gv")
    mult
  }

  /**
   * Compares the mutant with Philosopher_0 alone, then compares the two four-philosopher products.
   * The product check must come after both runParallelProduct calls, because it finds the products
   * by name in instAst, where those calls put them. Both product calls use inputFileName as base,
   * so the second call overwrites the first call's snapshot and dot files.
   */
  private def checkPhilosopherMutant(inputFileName : String) {
    val instAst = loadSystem(inputFileName)
    println("System Loaded: %s".format(Calendar.getInstance().getTime))
    runLanguageInclusionTest(inputFileName, "Philosopher_0", "Philosopher_Mutant", instAst, instAst, inputFileName)
    println("Language Check Done For Phil0 & Phil0M: %s".format(Calendar.getInstance().getTime))
    runParallelProduct(inputFileName, Seq("Philosopher_0", "Philosopher_1", "Philosopher_2", "Philosopher_3"), instAst)
    println("Parallel Comp of Spec Done: %s".format(Calendar.getInstance().getTime))
    runParallelProduct(inputFileName, Seq("Philosopher_Mutant", "Philosopher_1", "Philosopher_2", "Philosopher_3"), instAst)
    println("Parallel Comp of Imp Done: %s".format(Calendar.getInstance().getTime))
    runLanguageInclusionTest(inputFileName, "Philosopher_0_Philosopher_1_Philosopher_2_Philosopher_3",
      "Philosopher_Mutant_Philosopher_1_Philosopher_2_Philosopher_3", instAst, instAst, inputFileName)
    println("Language Check Done For Products: %s".format(Calendar.getInstance().getTime))
  }

  /**
   * Same sequence as checkPhilosopherMutant, but here the mutant replaces Philosopher_3, so the
   * implementation product's name ends with the mutant's name.
   */
  private def checkPhilosopherMutantBrainteaserIn(inputFileName : String) {
    val instAst = loadSystem(inputFileName)
    println("System Loaded: %s".format(Calendar.getInstance().getTime))

    runLanguageInclusionTest(inputFileName, "Philosopher_3", "Philosopher_Mutant_BrainteaserIn", instAst, instAst, inputFileName)
    println("Language Check Done For Phil3 & Phil3BtIM: %s".format(Calendar.getInstance().getTime))

    runParallelProduct(inputFileName, Seq("Philosopher_0", "Philosopher_1", "Philosopher_2", "Philosopher_3"), instAst)
    println("Parallel Comp of Spec Done: %s".format(Calendar.getInstance().getTime))
    runParallelProduct(inputFileName, Seq("Philosopher_0", "Philosopher_1", "Philosopher_2", "Philosopher_Mutant_BrainteaserIn"), instAst)
    println("Parallel Comp of Imp Done: %s".format(Calendar.getInstance().getTime))
    runLanguageInclusionTest(inputFileName, "Philosopher_0_Philosopher_1_Philosopher_2_Philosopher_3",
      "Philosopher_0_Philosopher_1_Philosopher_2_Philosopher_Mutant_BrainteaserIn", instAst, instAst, inputFileName)
    println("Language Check Done For Products: %s".format(Calendar.getInstance().getTime))
  }

  /**
   * Extra depth added on top of languageInclusionMaxDepth. It is passed separately to the
   * incremental generator and added into the bound of the full product check, for example 12 + 5 =
   * 17.
   */
  val counterExampleAddDepth:Int = 5;

  /**
   * Checks the mutant against Philosopher_3 and passes the other three philosophers as a separate
   * sequence instead of building the product first. The first tuple element says whether the check
   * ran, and a defined model means a test case was found. Nothing is written to disk.
   */
  private def incrementalCheckPhilosopherMutantBrainteaserIn(inputFileName : String) {
    val instAst = loadSystem(inputFileName)
    println("System Loaded: %s".format(Calendar.getInstance().getTime))

	val itcg = new IncrementalTestCaseGenerator(
      "Philosopher_3", "Philosopher_Mutant_BrainteaserIn", Seq("Philosopher_2", "Philosopher_1", "Philosopher_0"), instAst, true
    )
    println("Starting Check: %s".format(Calendar.getInstance().getTime))
    val (success, depth, model) = itcg.languageInclusion(languageInclusionMaxDepth, counterExampleAddDepth);
    if (success) {
      if (model.isDefined) {
        println ("Testcase found.");
      } else {
        println("Mutant and Spec the same up to bound %s".format(depth))
      }
    }
    else {
      println("Error during language inclusion check")
    }
    println("Going home: %s".format(Calendar.getInstance().getTime))
  }
  
  // Same flow as the method above, using the Phil_1_ templates.
  private def incrementalCheckPhil1MutantBrainteaserIn(inputFileName : String) {
    val instAst = loadSystem(inputFileName)
    println("System Loaded: %s".format(Calendar.getInstance().getTime))

	  val itcg = new IncrementalTestCaseGenerator(
        "Phil_1_3", "Phil_1_Mutant_BrainteaserIn", Seq("Phil_1_2", "Phil_1_1", "Phil_1_0"), instAst, true
      )
    println("Starting Check: %s".format(Calendar.getInstance().getTime))
    val (success, depth, model) = itcg.languageInclusion(languageInclusionMaxDepth, counterExampleAddDepth);
    if (success) {
      if (model.isDefined) {
        println ("Testcase found.");
      } else {
        println("Mutant and Spec the same up to bound %s".format(depth))
      }
    }
    else {
      println("Error during language inclusion check")
    }
    println("Going home: %s".format(Calendar.getInstance().getTime))  }

  // Same flow, pairing the Phil_1_3 specification and its mutant with the Phil_2_ templates as the
  // other components.
  private def incrementalCheckPhil2MutantBrainteaserIn(inputFileName : String) {
    val instAst = loadSystem(inputFileName)
    println("System Loaded: %s".format(Calendar.getInstance().getTime))

	  val itcg = new IncrementalTestCaseGenerator(
        "Phil_1_3", "Phil_1_Mutant_BrainteaserIn", Seq("Phil_2_2", "Phil_2_1", "Phil_2_0"), instAst, true
      )
    println("Starting Check: %s".format(Calendar.getInstance().getTime))
    val (success, depth, model) = itcg.languageInclusion(languageInclusionMaxDepth, counterExampleAddDepth);
    if (success) {
      if (model.isDefined) {
        println("Testcase found.");
      } else {
        println("Mutant and Spec the same up to bound %s".format(depth))
      }
    }
    else {
      println("Error during language inclusion check")
    }
    println("Going home: %s".format(Calendar.getInstance().getTime))
  }

  // Each single-step helper below reloads the input file, so it never sees templates another step
  // added in memory. It saves with the same false flag that mutant files use.
  private def determinize(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

  	val determinizer = new Determinizer()
    val res = determinizer.determinizeClassicImproved(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  private def determinizeFlo(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

  	val determinizer = new Determinizer()
    val res = determinizer.determinizeSubsetconstr(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  private def determinizeInc(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

  	val determinizer = new Determinizer()
    val res = determinizer.determinizeIncrementallyMerge(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  // Removes epsilon transitions from a fresh load; main runs it when the noeps argument is set.
  private def removeEps(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

  	val epsremover = new ETransRemover()
    val res = epsremover removeEpsilon(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  private def unfold(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

    val determinizer = new Determinizer()
    val res = determinizer.unfoldToTree(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  private def rename(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

  	val determinizer = new Determinizer()
    val res = determinizer.renameClocks(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  private def removeUnsat(inputFileName : String, outputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

  	val determinizer = new Determinizer()
    val res = determinizer.removeUnsatTrans(instAst)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  // Runs unfolding, epsilon removal and determinization in that order, each on the previous
  // result, and saves every stage. The depth is appended directly after the input name, so m.xml
  // with depth 3 gives m.xml3_unfolded.xml, m.xml3_noeps.xml and m.xml3_final.xml.
  private def all(inputFileName : String, depth: Int) {
    val instAst = loadSystem(inputFileName)

    val determinizer = new Determinizer()
    val epsremover = new ETransRemover()
    val res = determinizer.unfoldAutomata(instAst, depth)
    Nta.saveUppaalSystem(res, inputFileName + depth + "_unfolded.xml", false)
    val res1 = epsremover removeEpsilon(res, depth)
    Nta.saveUppaalSystem(res1, inputFileName + depth + "_noeps.xml", false)
    val res2 = determinizer determinizeClassicImproved(res1, depth)
    Nta.saveUppaalSystem(res2, inputFileName + depth + "_final.xml", false)
  }

  // Unlike the reloading helpers, this takes an already loaded Nta and an explicit output name.
  // main calls it for the determinization argument and once for each mutant when unfolding
  // mutants.
  private def unfoldRemovalDet(outputFileName : String, instAst : Nta, depth: Int) {
    val allThingsDoer = new UnfoldRemovalDetNoFinalStates()
    val res = allThingsDoer doAll(instAst, depth)
    Nta.saveUppaalSystem(res, outputFileName, false)
  }

  // Output name follows the convention of all: input name, then depth, then _alldone.xml.
  private def unfoldRemovalDetPrio(inputFileName : String, instAst : Nta, depth: Int) {
	val allThingsDoer = new UnfoldRemovalDetPriorityFinal()
    val res = allThingsDoer doAll(instAst, depth)
    Nta.saveUppaalSystem(res, inputFileName + depth + "_alldone.xml", false)
  }
   
  // Builds both full products, wraps them as S and I, and runs one bounded check to
  // languageInclusionMaxDepth + counterExampleAddDepth. In this checker the first tuple element
  // means inclusion holds, so the branches are the reverse of runLanguageInclusionTest's. True
  // prints equality, false with a model is a counterexample, and false without a model is an
  // error.
  private def standardCheckPhilosopherMutantBrainteaserIn(inputFileName : String) {
      val instAst = loadSystem(inputFileName)
      println("System Loaded: %s".format(Calendar.getInstance().getTime))
      
      val s = runParallelProduct(inputFileName, Seq("Philosopher_0", "Philosopher_1", "Philosopher_2", "Philosopher_3"), instAst)
      println("Parallel Comp of Spec Done: %s".format(Calendar.getInstance().getTime))
      val m = runParallelProduct(inputFileName, Seq("Philosopher_0", "Philosopher_1", "Philosopher_2", "Philosopher_Mutant_BrainteaserIn"), instAst)
      println("Parallel Comp of Imp Done: %s".format(Calendar.getInstance().getTime))
      println("Original -- Locations: %s, Transitions %s, name %s".format(s.locations.size, s.transitions.size, s.name))
      println("Mutant   -- Locations: %s, Transitions %s, name %s".format(m.locations.size, m.transitions.size, m.name))
      
      val spec = new TemplateWithContext("S", instAst.templates("Philosopher_0_Philosopher_1_Philosopher_2_Philosopher_3"))
      println("TemplateWithContext done for spec: %s".format(Calendar.getInstance().getTime))
      val mutant = new TemplateWithContext("I", instAst.templates("Philosopher_0_Philosopher_1_Philosopher_2_Philosopher_Mutant_BrainteaserIn"))
      println("TemplateWithContext done for mutant: %s".format(Calendar.getInstance().getTime))

      val checker = new LanguageInclusionChecker(
        spec, mutant, instAst
      )

      println("Start checking: %s".format(Calendar.getInstance().getTime))
      val (inclusion, depth, model) = checker boundedLanguageInclusion (languageInclusionMaxDepth + counterExampleAddDepth);
      println("Language Check Done For Products: %s".format(Calendar.getInstance().getTime))
      if (inclusion) {
        println("Mutant and Spec the same up to bound %s".format(depth))
      }
      else {
        if (model.isDefined) {
          // The model becomes a template named counterExample and is added to the network. The
          // file saved to the fixed path then holds both products and the counterexample together.
          val counterExample = model.get.getTemplate("counterExample", instAst, true)
          instAst.templates += (counterExample.name -> counterExample)
          Nta.saveUppaalSystem(
            instAst,
            "d:\\tmp\\fullcheck.xml",
            true
          )
          println(model.get.toString)
          println("Testcase found.")
        }
        else {
          println("Error during language inclusion check")
        }
      }
      println("Going home: %s".format(Calendar.getInstance().getTime))
  }

  // Parses the arguments, and on a parse or validation failure prints usage and exits with -1. It
  // then runs each stage whose argument is set, in a fixed order: mutation, determinization,
  // operator listing, epsilon removal, the two determinizers, mutant unfolding and test
  // generation. Mutant unfolding reads the mutation destination folder, and test generation uses
  // the determinized file when one is named.
  def main(args: Array[String]) {
    out.println("Incremental TCG - Demo Lab 2012")

    // command line parsing
    val cmdArgs = new CommandLineArguments
    val cmdParser = WorkAroundScalaLimitations createJCommander cmdArgs

    //parse and proceed or exit
    try {
      cmdParser.parse(args: _*);
      // Validation runs only after a successful parse, and its errors are printed before the usage
      // text.
      if (!cmdArgs.validate()) {
        System.err.println(cmdArgs.errors.toString())
        out println()
        cmdParser usage()
        System exit -1
      }
    }
    catch {
      case e: ParameterException => {
        System.err.println(e.toString)
        out println()
        cmdParser usage()
        System exit -1
      }
    }

    // The first positional file is the input network; it is loaded once here, and this instance
    // feeds mutation, determinization and test generation.
    val inputFileName:String = cmdArgs.files.get(0)
    val depth = cmdArgs.depth
    val mutantDestinationFolder: String = cmdArgs.mutant
    val mutantsSourceFolder: String = cmdArgs.impl
    val determinizationFileName:String = cmdArgs.det
    val template: String = cmdArgs.template
    val instAst = loadSystem(inputFileName)
    val detold:String = cmdArgs.olddet
    val detdisj:String = cmdArgs.disj
    val rem_old: String = cmdArgs.noeps
    val operatorsList: Boolean = cmdArgs.operatorsList
    val operators: String = cmdArgs.operators
    val testFolder: String = cmdArgs.testFolder
    val unfoldMutants:String = cmdArgs.unfoldMutants

    // Must happen before any check, because the inclusion helpers read this field instead of
    // taking the depth as a parameter.
    languageInclusionMaxDepth = depth
    println(inputFileName + " " + depth + " " + mutantDestinationFolder + " " + mutantsSourceFolder + " " + determinizationFileName + " " + template)

    if (!mutantDestinationFolder.isEmpty) {

      // build list of operators used for mutant creation
      val operatorList:List[String] = {
        // The default list has seven operators and leaves out SelfLoop. An operators file holds
        // one name per line; foldLeft prepends, so the list comes out in reverse file order, which
        // only changes the order in which the operators run.
        if (operators.isEmpty) ("OfByOneFault"::("ChangeClockReset"::("ChangeLabel"::("ChangeTarget"::("SinkState"::("ChangeSource":: ("ChangeGuard"::Nil)))))))
        else { val src = Source.fromFile(operators); try src.getLines.foldLeft[List[String]](Nil)((a,b) => b :: a) finally src.close() }
      }
      println(operatorList)

      // execute the mutations specified above
      val onlyLastPartOfName = inputFileName.lastIndexOf("/")
      // Keeps the input name after its last "/": "models/a.xml", "./a.xml" and "a.xml" all give
      // "a.xml". The destination folder is prefixed as is.
      runMutations(
          mutantDestinationFolder + inputFileName.substring(onlyLastPartOfName + 1),
          template,
          instAst,
          operatorList,
          true
      )
    }

    if (!determinizationFileName.isEmpty) {
    	unfoldRemovalDet(determinizationFileName, instAst, depth)
    }
    
    if (operatorsList) {
      // Prints all eight names runMutations accepts, SelfLoop included.
      println(("OfByOneFault", "ChangeClockReset", "ChangeLabel", "ChangeTarget", "SinkState", "ChangeSource", "ChangeGuard", "SelfLoop"))
    }		

    if (!rem_old.isEmpty) removeEps(inputFileName, rem_old, depth)		  

    if (!detdisj.isEmpty) determinizeFlo(inputFileName, detdisj, depth)
    if (!detold.isEmpty) determinize(inputFileName, detold, depth)        
    
    // Sorts a copy and returns the middle value for odd sizes, or the mean of the two middle
    // values for even sizes. For example List(40, 10, 30, 20) sorts to 10, 20, 30, 40 and gives
    // (20 + 30) / 2 = 25.0.
    def calculateMedian(input: List[Long]): Double = { 

        def avg(a: Double, b: Double): Double = (a + b) / 2.0
        val sorted = input.sorted
        if (input.size == 1) sorted(0)
        else if ((sorted.length % 2) == 0) avg(sorted((input.size / 2) - 1), sorted(input.size / 2))
        else sorted(input.size / 2)
    }
            
    if (!unfoldMutants.isEmpty) {
        // Mutants are read from the mutation destination folder, so a mutation stage in the same
        // run fills it first. Only .xml files are taken, in the order listFiles returns them.
        val mutants = new File(mutantDestinationFolder).listFiles.filter(p => p.getName.endsWith(".xml"))
        var allTimes:List[Long] = Nil
        val time = System.currentTimeMillis();
        mutants.map(m => {
          val before = System.currentTimeMillis();
          // Mutants whose template has an epsilon-synchronised self-loop are skipped, and their
          // times are not recorded. A self-loop without synchronisation is kept. Each kept
          // mutant is loaded twice, and only the second load is unfolded.
          if (loadSystem(m.getPath).templates(template).transitions.filter(t => t.target == t.source && t.synchronisation.exists(_.giveIdent(Nil).head.contains("epsilon"))).size.equals(0)) {
            unfoldRemovalDet(unfoldMutants + m.getName, loadSystem(m.getPath), depth)
            allTimes = (System.currentTimeMillis() - before) :: allTimes;
          }
        })
        // Total wall time over all mutants, including the loads of skipped ones; the statistics
        // below cover only the recorded times.
        println(System.currentTimeMillis() - time)
        println("Max: "+ (allTimes.max))
        println("Min: "+allTimes.min)
        println("Median: "+calculateMedian(allTimes))
        // The sum is divided as a Long, so the fractional part of the mean is dropped.
        println("Mean: "+(allTimes.foldLeft(0L)(_+_)/(allTimes.size)))
        allTimes.map(e => println(e))
     }
	 
    // run language inclusion checks for testcase generation
    if (!mutantsSourceFolder.isEmpty) {
      var allTimes:List[Long] = Nil 
      // When a determinization file is named, the specification is reloaded from that file instead
      // of the raw input, so the earlier unfoldRemovalDet stage must already have written it.
      val input = if (determinizationFileName.isEmpty) instAst else loadSystem(determinizationFileName)
      val time = System.currentTimeMillis();
        val mutants = new File(mutantsSourceFolder).listFiles.filter(p => p.getName.endsWith(".xml"))
        mutants.map(m => {
        val before = System.currentTimeMillis();
         println(m.getName)
         // Test files are named testFolder + output_tc + the mutant's suffix as plain string
         // concatenation, so testFolder must end with a separator for the files to land inside it.
         runLanguageInclusionTestExt(
          testFolder + "output_tc",
          template,
           input,
           m.getPath
          )
         // Each recorded time covers loading, checking and writing the test case for one mutant.
         allTimes = (System.currentTimeMillis() - before) :: allTimes;
      })
      println(System.currentTimeMillis() - time)
      println("Max: "+ (allTimes.max))
      println("Min: "+allTimes.min)
      // equivTime is the part of the total spent on mutants that matched the specification up to
      // the bound.
      println("equiv time : "+equivTime)
      println("Median: "+calculateMedian(allTimes))
      println("Mean: "+(allTimes.foldLeft(0L)(_+_)/(allTimes.size)))
    }
  }
}
