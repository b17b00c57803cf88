/*
 * Loads a network of timed-automaton templates from a classpath resource and times bounded
 * language inclusion checks between a specification template and a mutant template, each combined
 * with a growing list of further templates. Two strategies are timed: composing the full parallel
 * product up front and handing the two products to LanguageInclusionChecker, or passing the
 * remaining template names to IncrementalTestCaseGenerator. Every benchmark repeats its runs,
 * keeps a total, fastest and slowest Duration, and prints them through the shared period
 * formatter. main asks on the console, in a fixed order, which benchmarks to run, and each
 * benchmark loads a fresh system.
 */
package main.scala.incrementalTCG.formats13

import main.scala.incrementalTCG.tcg.IncrementalTestCaseGenerator
import org.joda.time.Duration
import scala.collection.mutable.ListBuffer
import org.joda.time.format.PeriodFormatterBuilder
import main.scala.incrementalTCG.ast.Nta
import main.scala.incrementalTCG.ast.operation.GraphOps
import org.joda.time.DateTime
import main.scala.incrementalTCG.ast.Template
import main.scala.incrementalTCG.tcg.TemplateWithContext
import main.scala.incrementalTCG.tcg.LanguageInclusionChecker
import java.util.Calendar
import main.scala.incrementalTCG.tcg.Logger

/**
 * Runs the test case generation experiments of the Formats 2013 case study.
 * 
 */
object Formats2013 {
  
  /**
   * A name without a leading slash is resolved by Class.getResourceAsStream relative to this
   * object's package, so the XML file must sit beside this class on the classpath.
   */
  private val phils = "DiningPhilsWorking.xml"
  
  /**
   * The full-product benchmarks pass the sum of these two values (10 + 5 = 15) as a single bound,
   * while the incremental benchmarks pass them separately.
   */
  private val languageInclusionMaxDepth = 10
  private val counterExampleAddDepth = 5
  
  /**
   * Throws UnsupportedOperationException when the resource is absent rather than letting a null
   * stream reach the parser. The result is the value of instantiateTemplates, the last expression,
   * and later lookups by template name go to its templates map.
   */
  private def loadSystem(fname: String): Nta = {
	val inputStream = this.getClass().getResourceAsStream(fname)
    if(inputStream == null) {
      throw new UnsupportedOperationException("Cannot find resource %s.".format(fname))
    }
    // The input stream is handed to the loader and is not closed in this method.
    val ast = Nta.loadUppaalSystem(inputStream)
    
    // Instantiate all templates
    GraphOps.instantiateTemplates(ast)
  }
  
  // Composes the named templates left to right, so Seq("A", "B", "C") yields (A || B) || C through
  // two composition calls. templateNames must be non-empty, or templateNames(0) throws. With a
  // single name the loop does not run and the original template is returned unchanged.
  private def runParallelProduct(instAst: Nta, templateNames: Seq[String]): Template = {
    var mult = instAst.templates(templateNames(0))
    for(i <- 1 until templateNames.size) {
      Console.println("Parallel comp %s".format(i))
      mult = GraphOps.parallelComposition(mult, instAst.templates(templateNames(i)))
      // Each intermediate product is stored in the shared templates map under its own name, so
      // callers can look the final product up again by name, as the full-product benchmarks do
      // when building TemplateWithContext.
      instAst.templates += ((mult.name, mult))
    }
    mult
  }
  
  // Times the strategy that builds both full products before checking. The outer loop adds
  // Philosopher_2 and then Philosopher_1, so the specification grows from Philosopher_3 ||
  // Philosopher_2 to Philosopher_3 || Philosopher_2 || Philosopher_1, and the mutant grows in
  // step.
  def runFullParallelProductShortCETests = {
     val instAst = loadSystem(phils)
     println("%s -- System Loaded.".format(DateTime.now().toDate()))
     
     val rSystem = new ListBuffer[String]
     
     // Construct system by adding one process at a time
     for(newElemNum <- Seq(2,1)) {
       rSystem += "Philosopher_%s".format(newElemNum)
    
       // Run parallel product composition
       val s = runParallelProduct(instAst, Seq("Philosopher_3") ++ rSystem)
       println("Parallel Comp of Spec Done: %s".format(Calendar.getInstance.getTime))
       val m = runParallelProduct(instAst, Seq("Philosopher_Mutant_BrainteaserIn") ++ rSystem)
       println("Parallel Comp of Imp Done: %s".format(Calendar.getInstance.getTime))
       
       println("Original -- Locations: %s, Transitions %s, name %s".format(s.locations.size, s.transitions.size, s.name))
       println("Mutant   -- Locations: %s, Transitions %s, name %s".format(m.locations.size, m.transitions.size, m.name))
  
       
       // Run product test case generation
       val spec = new TemplateWithContext("S", instAst.templates(s.name))
       println("TemplateWithContext done for spec: %s".format(Calendar.getInstance.getTime))
       val mutant = new TemplateWithContext("I", instAst.templates(m.name))
       println("TemplateWithContext done for mutant: %s".format(Calendar.getInstance.getTime))
       
       var totalDuration: Duration = null
       var fastest: Duration = null
       var slowest: Duration = null
       
       // rSystem holds one name and then two names here, so maxRuns is 10 on both iterations and
       // the averaged report is printed.
       val maxRuns = if(rSystem.size < 3) 10 else 1
       
       for(cntr <- 0 until maxRuns) {
         // Requests a collection before the start time is taken, so garbage from the previous run
         // is less likely to be collected inside the timed section.
         System.gc()
         val startTime = DateTime.now()

         // A new checker is built for every run, while spec and mutant are shared across runs of
         // the same iteration.
         val checker = new LanguageInclusionChecker(spec, mutant, instAst)
         println("Start checking: %s".format(Calendar.getInstance.getTime))
         // checkDepth is bound but not read, and only the inclusion flag and the optional
         // counterexample decide the outcome.
         val (inclusion, checkDepth, counterExample) = checker.boundedLanguageInclusion(languageInclusionMaxDepth + counterExampleAddDepth)  
         println("Language Check Done For Products: %s".format(Calendar.getInstance.getTime))
         
         // The benchmark assumes the mutant is always told apart from the specification. A run
         // that reports inclusion or gives no counterexample aborts the whole method, including
         // any iterations not yet run.
         if(inclusion || !counterExample.isDefined) {
           throw new UnsupportedOperationException("Expecting to find a test case!")
         }
         
     	 // The log write happens before endTime is taken, so its cost is included in the measured
     	 // duration.
     	 Logger.log("Testcase", counterExample.get.toString)
         val endTime = DateTime.now()
         
         // null marks the first run, which seeds total, fastest and slowest with the same
         // Duration. Later runs add to the total and replace the extremes only on a strict
         // comparison, so a tie keeps the earlier run.
         if(totalDuration == null) {
    	   totalDuration = new Duration(startTime, endTime)
    	   fastest = totalDuration
    	   slowest = totalDuration
    	 } else {
    	   val newDuration = new Duration(startTime, endTime)
           totalDuration = totalDuration.plus(newDuration)
           
           if(fastest.isLongerThan(newDuration)) {
             fastest = newDuration
           }
           
           if(slowest.isShorterThan(newDuration)) {
             slowest = newDuration
           }
    	 }
       }
      
       if(maxRuns > 1) {
    	   // Integer division of the total milliseconds truncates: ten runs totalling 12345 ms
    	   // give an average of 1234 ms. Because the formatter never prints zero fields, that
    	   // average prints as "1 seconds, 234 ms".
    	   val totalTime = (new Duration(totalDuration.getMillis() / maxRuns)).toPeriod()
    	   val bestTime = fastest.toPeriod()
    	   val slowestTime = slowest.toPeriod()
       
		   println()
		   println("************************************************************************")
		   println("* Average time over %s runs: %s".format(maxRuns,formatter.print(totalTime)))
		   println("* Best run:     %s".format(formatter.print(bestTime)))
		   println("* Slowest run:  %s".format(formatter.print(slowestTime)))
		   println("************************************************************************")
       } else {
    	   val totalTime = totalDuration.toPeriod()
    	   
		   println()
		   println("************************************************************************")
		   println("* Num of Phils: %s".format(rSystem.size + 1))
		   println("* Time of run: %s".format(formatter.print(totalTime)))
		   println("************************************************************************")
       }
       
     }
  }
  
  
    
  // Same procedure as the short-counterexample benchmark, but on the Phil_1_ templates, again
  // growing the environment from Phil_1_2 to Phil_1_2 and Phil_1_1 around spec Phil_1_3 and its
  // mutant.
  def runFullParallelProductLongCETests = {
     val instAst = loadSystem(phils)
     println("%s -- System Loaded.".format(DateTime.now().toDate()))
     
     val rSystem = new ListBuffer[String]
     
     // Construct system by adding one process at a time
     for(newElemNum <- Seq(2,1)) {
       rSystem += "Phil_1_%s".format(newElemNum)
    
       // Run parallel product composition
       val s = runParallelProduct(instAst, Seq("Phil_1_3") ++ rSystem)
       println("Parallel Comp of Spec Done: %s".format(Calendar.getInstance.getTime))
       val m = runParallelProduct(instAst, Seq("Phil_1_Mutant_BrainteaserIn") ++ rSystem)
       println("Parallel Comp of Imp Done: %s".format(Calendar.getInstance.getTime))
       
       println("Original -- Locations: %s, Transitions %s, name %s".format(s.locations.size, s.transitions.size, s.name))
       println("Mutant   -- Locations: %s, Transitions %s, name %s".format(m.locations.size, m.transitions.size, m.name))
  
       
       // Run product test case generation
       val spec = new TemplateWithContext("S", instAst.templates(s.name))
       println("TemplateWithContext done for spec: %s".format(Calendar.getInstance.getTime))
       val mutant = new TemplateWithContext("I", instAst.templates(m.name))
       println("TemplateWithContext done for mutant: %s".format(Calendar.getInstance.getTime))
       
       var totalDuration: Duration = null
       var fastest: Duration = null
       var slowest: Duration = null
       
       // With a single run, fastest and slowest both equal the one measured Duration, and the
       // branch below always takes the else path that prints the philosopher count (rSystem.size +
       // 1, so 2 and then 3).
       val maxRuns = 1
       
       for(cntr <- 0 until maxRuns) {
         System.gc()
         val startTime = DateTime.now()

         val checker = new LanguageInclusionChecker(spec, mutant, instAst)
         println("Start checking: %s".format(Calendar.getInstance.getTime))
         val (inclusion, checkDepth, counterExample) = checker.boundedLanguageInclusion(languageInclusionMaxDepth + counterExampleAddDepth)  
         println("Language Check Done For Products: %s".format(Calendar.getInstance.getTime))
         
         if(inclusion || !counterExample.isDefined) {
           throw new UnsupportedOperationException("Expecting to find a test case!")
         }
         
     	 Logger.log("Testcase", counterExample.get.toString)
         val endTime = DateTime.now()
         
         if(totalDuration == null) {
    	   totalDuration = new Duration(startTime, endTime)
    	   fastest = totalDuration
    	   slowest = totalDuration
    	 } else {
    	   val newDuration = new Duration(startTime, endTime)
           totalDuration = totalDuration.plus(newDuration)
           
           if(fastest.isLongerThan(newDuration)) {
             fastest = newDuration
           }
           
           if(slowest.isShorterThan(newDuration)) {
             slowest = newDuration
           }
    	 }
       }
      
       if(maxRuns > 1) {
    	   val totalTime = (new Duration(totalDuration.getMillis() / maxRuns)).toPeriod()
    	   val bestTime = fastest.toPeriod()
    	   val slowestTime = slowest.toPeriod()
       
		   println()
		   println("************************************************************************")
		   println("* Average time over %s runs: %s".format(maxRuns,formatter.print(totalTime)))
		   println("* Best run:     %s".format(formatter.print(bestTime)))
		   println("* Slowest run:  %s".format(formatter.print(slowestTime)))
		   println("************************************************************************")
       } else {
    	   val totalTime = totalDuration.toPeriod()
    	   
		   println()
		   println("************************************************************************")
		   println("* Num of Phils: %s".format(rSystem.size + 1))
		   println("* Time of run: %s".format(formatter.print(totalTime)))
		   println("************************************************************************")
       }
       
     }
  }
  
  
  // Times the incremental generator as the environment grows one template per outer iteration
  // through nine names, skipping 3, which is the specification. Each size gets ten fresh generator
  // runs, so the printed count rSystem.size + 1 goes from 2 to 10.
  def runIncrNoBTShortCETests = {
    val instAst = loadSystem(phils)
    println("%s -- System Loaded.".format(DateTime.now().toDate()))
    
    val rSystem = new ListBuffer[String]
    val maxRuns = 10
    
    // Construct system which is eventually feed to incremental procedure
    for(newElemNum <- Seq(2,1,0,4,5,6,7,8,9)) {
    
      // rSystem is the same mutable buffer on every iteration and is passed directly to each
      // generator, so every run sees all names added so far.
      rSystem += "Philosopher_%s".format(newElemNum)

      var totalDuration: Duration = null
      var fastest: Duration = null
      var slowest: Duration = null
      
      for(cntr <- 0 until maxRuns) {
        
    	System.gc()
    	val startTime = DateTime.now()
      
    	// A new generator is built per run; only the loaded system instAst is shared between runs
    	// and between sizes.
    	val itcg = new IncrementalTestCaseGenerator("Philosopher_3", "Philosopher_Mutant_BrainteaserIn", rSystem, instAst, true)
    	// Unlike the full-product checker, this call receives the base depth and the extra
    	// counterexample depth as separate arguments.
    	val (success, depth, model) = itcg.languageInclusion(languageInclusionMaxDepth, counterExampleAddDepth)
    	 
    	val endTime = DateTime.now()
      
    	// Statistics / Logging
    	if(!success || !model.isDefined) {
    		throw new UnsupportedOperationException("Expecting to find a test case!")
    	}
    	
    	if(totalDuration == null) {
    	  totalDuration = new Duration(startTime, endTime)
    	  fastest = totalDuration
    	  slowest = totalDuration
    	} else {
    	  val newDuration = new Duration(startTime, endTime)
          totalDuration = totalDuration.plus(newDuration)
          
          if(fastest.isLongerThan(newDuration)) {
            fastest = newDuration
          }
          
          if(slowest.isShorterThan(newDuration)) {
            slowest = newDuration
          }
    	}
      
      }
      
      // maxRuns is fixed at 10 in this method, so the average is always the total divided by ten,
      // with truncated milliseconds.
      val totalTime = (new Duration(totalDuration.getMillis() / maxRuns)).toPeriod()
      val bestTime = fastest.toPeriod()
      val slowestTime = slowest.toPeriod()
      
      println()
      println("************************************************************************")
      println("* Num of Phils: %s".format(rSystem.size+1))
      println("* Average time over %s runs: %s".format(maxRuns,formatter.print(totalTime)))
      println("* Best run:     %s".format(formatter.print(bestTime)))
      println("* Slowest run:  %s".format(formatter.print(slowestTime)))
      println("************************************************************************")
    }
  }
  
  // Same procedure as runIncrNoBTShortCETests, with spec Phil_1_3, its mutant and the Phil_1_
  // templates as the growing environment.
  def runIncrNoBTLongCETests = {
    val instAst = loadSystem(phils)
    println("%s -- System Loaded.".format(DateTime.now().toDate()))
    
    val rSystem = new ListBuffer[String]
    val maxRuns = 10
    
    // Construct system which is eventually feed to incremental procedure
    for(newElemNum <- Seq(2,1,0,4,5,6,7,8,9)) {
    
      rSystem += "Phil_1_%s".format(newElemNum)

      var totalDuration: Duration = null
      var fastest: Duration = null
      var slowest: Duration = null
      
      for(cntr <- 0 until maxRuns) {
        
    	System.gc()
    	val startTime = DateTime.now()
      
    	val itcg = new IncrementalTestCaseGenerator("Phil_1_3", "Phil_1_Mutant_BrainteaserIn", rSystem, instAst, true)
    	val (success, depth, model) = itcg.languageInclusion(languageInclusionMaxDepth, counterExampleAddDepth)
    	 
    	val endTime = DateTime.now()
      
    	// Statistics / Logging
    	if(!success || !model.isDefined) {
    		throw new UnsupportedOperationException("Expecting to find a test case!")
    	}
    	
    	if(totalDuration == null) {
    	  totalDuration = new Duration(startTime, endTime)
    	  fastest = totalDuration
    	  slowest = totalDuration
    	} else {
    	  val newDuration = new Duration(startTime, endTime)
          totalDuration = totalDuration.plus(newDuration)
          
          if(fastest.isLongerThan(newDuration)) {
            fastest = newDuration
          }
          
          if(slowest.isShorterThan(newDuration)) {
            slowest = newDuration
          }
    	}
      
      }
      
      val totalTime = (new Duration(totalDuration.getMillis() / maxRuns)).toPeriod()
      val bestTime = fastest.toPeriod()
      val slowestTime = slowest.toPeriod()
      
      println()
      println("************************************************************************")
      println("* Num of Phils: %s".format(rSystem.size+1))
      println("* Average time over %s runs: %s".format(maxRuns,formatter.print(totalTime)))
      println("* Best run:     %s".format(formatter.print(bestTime)))
      println("* Slowest run:  %s".format(formatter.print(slowestTime)))
      println("************************************************************************")
    }
  }
  
    
  // Keeps spec Phil_1_3 but builds the environment from Phil_2_ templates and uses the mutant
  // Phil_1_Mutant_BrainteaserIn_RightForkIn. It also passes false as the last generator argument,
  // where the other incremental benchmarks pass true.
  def runIncr1xBTLongCETests = {
    val instAst = loadSystem(phils)
    println("%s -- System Loaded.".format(DateTime.now().toDate()))
    
    val rSystem = new ListBuffer[String]
    val maxRuns = 10
    
    // Construct system which is eventually feed to incremental procedure
    for(newElemNum <- Seq(2,1,0,4,5,6,7,8,9)) {
    
      rSystem += "Phil_2_%s".format(newElemNum)

      var totalDuration: Duration = null
      var fastest: Duration = null
      var slowest: Duration = null
      
      for(cntr <- 0 until maxRuns) {
        
    	System.gc()
    	val startTime = DateTime.now()
      
    	val itcg = new IncrementalTestCaseGenerator("Phil_1_3", "Phil_1_Mutant_BrainteaserIn_RightForkIn", rSystem, instAst, false)
    	val (success, depth, model) = itcg.languageInclusion(languageInclusionMaxDepth, counterExampleAddDepth)
    	 
    	val endTime = DateTime.now()
      
    	// Statistics / Logging
    	if(!success || !model.isDefined) {
    		throw new UnsupportedOperationException("Expecting to find a test case!")
    	}
    	
    	if(totalDuration == null) {
    	  totalDuration = new Duration(startTime, endTime)
    	  fastest = totalDuration
    	  slowest = totalDuration
    	} else {
    	  val newDuration = new Duration(startTime, endTime)
          totalDuration = totalDuration.plus(newDuration)
          
          if(fastest.isLongerThan(newDuration)) {
            fastest = newDuration
          }
          
          if(slowest.isShorterThan(newDuration)) {
            slowest = newDuration
          }
    	}
      
      }
      
      val totalTime = (new Duration(totalDuration.getMillis() / maxRuns)).toPeriod()
      val bestTime = fastest.toPeriod()
      val slowestTime = slowest.toPeriod()
      
      println()
      println("************************************************************************")
      println("* Num of Phils: %s".format(rSystem.size+1))
      println("* Average time over %s runs: %s".format(maxRuns,formatter.print(totalTime)))
      println("* Best run:     %s".format(formatter.print(bestTime)))
      println("* Slowest run:  %s".format(formatter.print(slowestTime)))
      println("************************************************************************")
    }
  }
  
  
  // Times the incremental generator against a fixed environment of Phil_2_2, Phil_2_1 and Phil_2_0
  // while the base depth goes from 5 to 9 (until 10 excludes 10). Depths 5 to 8 get ten runs each,
  // and depth 9 gets a single run.
  def runIncrBTTests = {
    val instAst = loadSystem(phils)
    println("%s -- System Loaded.".format(DateTime.now().toDate()))

    for(currDepth <- 5 until 10) {
      var cntr = 0
      var totalDuration: Duration = null
      var fastest: Duration = null
      var slowest: Duration = null
      
      val maxRuns = if(currDepth < 9) 10 else 1
      
      // The run counter is kept by hand and printed in the report, so it must be incremented at
      // the end of every pass or the loop never ends.
      while(cntr < maxRuns) {
    	 // Unlike the other benchmarks, no garbage collection is requested before the start time
    	 // is taken.
    	 val startTime = DateTime.now()
    	
    	val itcg = new IncrementalTestCaseGenerator("Phil_1_3", "Phil_1_Mutant_BrainteaserIn", Seq("Phil_2_2","Phil_2_1","Phil_2_0"), instAst, true)
    	 
    	val (success, depth, model) = itcg.languageInclusion(currDepth, counterExampleAddDepth)
    	val endTime = DateTime.now()
      
    	// Statistics / Logging
       	if(!success || model.isDefined) {
    		throw new UnsupportedOperationException("Expecting to NOT find a test case")
    	}

        if(totalDuration == null) {
    	  totalDuration = new Duration(startTime, endTime)
    	  fastest = totalDuration
    	  slowest = totalDuration
    	} else {
    	  val newDuration = new Duration(startTime, endTime)
          totalDuration = totalDuration.plus(newDuration)
          
          if(fastest.isLongerThan(newDuration)) {
            fastest = newDuration
          }
          
          if(slowest.isShorterThan(newDuration)) {
            slowest = newDuration
          }
    	}
    	 
    	cntr += 1
      }
      
      // For depth 9, maxRuns is 1, so the average, best and slowest lines all show the same single
      // duration.
      val totalTime = (new Duration(totalDuration.getMillis() / maxRuns)).toPeriod()
      val bestTime = fastest.toPeriod()
      val slowestTime = slowest.toPeriod()
      
      println()
      println("************************************************************************")
      println("* Depth: %s".format(currDepth))
      println("* Runs: %s".format(cntr))
      println("* Average time over %s runs: %s".format(maxRuns,formatter.print(totalTime)))
      println("* Best run:     %s".format(formatter.print(bestTime)))
      println("* Slowest run:  %s".format(formatter.print(slowestTime)))
      println("************************************************************************")
    }
    
  }
  
  // Builds S = Phil_1_3 || Phil_2_2 || Phil_2_1 || Phil_2_0 and the matching product for the
  // mutant, composes the two, and prints sizes. It then runs the incremental generator at depth 9
  // with a callback that reports product sizes for each TemplateWithContext the generator passes
  // to it.
  def runParallelProdComp = {
    val instAst = loadSystem(phils)
    println("%s -- System Loaded.".format(DateTime.now().toDate()))

    // These products come straight from GraphOps and, unlike those from runParallelProduct, are
    // not added to instAst.templates.
    val product1 = GraphOps.parallelComposition(instAst.templates("Phil_1_3"), instAst.templates("Phil_2_2"))
    val product2 = GraphOps.parallelComposition(product1, instAst.templates("Phil_2_1"))
    val product3 = GraphOps.parallelComposition(product2, instAst.templates("Phil_2_0"))
    
    val mutantp1 = GraphOps.parallelComposition(instAst.templates("Phil_1_Mutant_BrainteaserIn"), instAst.templates("Phil_2_2"))
    val mutantp2 = GraphOps.parallelComposition(mutantp1, instAst.templates("Phil_2_1"))
    val mutantp3 = GraphOps.parallelComposition(mutantp2, instAst.templates("Phil_2_0"))
    
    val product4 = GraphOps.parallelComposition(product3, mutantp3)
    
    // Sizes are printed only for the first-step products and the combined product; product2,
    // product3, mutantp2 and mutantp3 serve only as inputs to later compositions.
    println("-- Size of product S3||S2; States: %s Transitions %s.".format(product1.locations.size, product1.transitions.size))
    println("-- Size of product  M||S2; States: %s Transitions %s.".format(mutantp1.locations.size, mutantp1.transitions.size))
    println("-- Size of full prod. S||M; States: %s Transitions %s.".format(product4.locations.size, product4.transitions.size))
    
    val itcg = new IncrementalTestCaseGenerator("Phil_1_3", "Phil_1_Mutant_BrainteaserIn", Seq("Phil_2_2","Phil_2_1","Phil_2_0"), instAst, true)
    	 
    // The depth 9 passed here is the value repeated literally in the callback's report, so the two
    // must be changed together.
    val (success, depth, model) = itcg.languageInclusion(9, counterExampleAddDepth, 
        Some((cntrEx: TemplateWithContext) => {
          val fullprod = GraphOps.parallelComposition(product3, cntrEx.template)
          val localprod = GraphOps.parallelComposition(cntrEx.template, instAst.templates("Phil_2_2"))
          
          println()
          println("************************************************************************")
          println("* Depth: %s".format(9))
          // The "==" is printed text, not a check: it shows the map size next to the template's
          // own count so they can be compared by eye.
          println("* Locations of Mutant: %s == %s".format(cntrEx.locationMap.size,cntrEx.template.locations.size))
          println("* Transitions of Mutant: %s == %s".format(cntrEx.transitionMap.size,cntrEx.template.transitions.size))
          println("* M'||S2: Loc: %s Trans: %s".format(localprod.locations.size, localprod.transitions.size))
          println("* S || M: Loc: %s Trans: %s".format(fullprod.locations.size, fullprod.transitions.size))
          println("************************************************************************")   
          } ))
    
    // Statistics / Logging
    if(!success || model.isDefined) {
    	throw new UnsupportedOperationException("Expecting to NOT find a test case")
    }
  }
	  
   /**
   * Joda Time custom period formatter --
   * used for printing the execution durations.
   */
  private val formatter = new PeriodFormatterBuilder().appendYears().appendSuffix(" years, ")
		  								.appendMonths().appendSuffix(" months, ")
		  								.appendWeeks().appendSuffix(" weeks, ")
		  								.appendDays().appendSuffix(" days, ")
		  								.appendHours().appendSuffix(" hours, ")
		  								.appendMinutes().appendSuffix(" minutes, ")
		  								.appendSeconds().appendSuffix(" seconds, ")
		  								.appendMillis().appendSuffix(" ms")
		  								.printZeroNever()
		  								.toFormatter();
    
  // Asks about each benchmark in turn, and every answer is read even when earlier benchmarks were
  // skipped. Each chosen benchmark calls loadSystem itself, so products that runParallelProduct
  // adds to one system's template map do not carry over into later benchmarks.
  def main(args : Array[String]) : Unit = {
    println("--- Formats 2013 Case Study ---")
    println("Output will go into the current dir!")
    println()
    
    // This test measures the performance for the case where the full parallel product
    // of all remaining processes is constructed before every language 
    // inclusion test.
    
    println("Do you want to run test \"full parallel product, short counterex.\"? y/n")
    // Only the exact string "y" starts a benchmark. "Y", " y" or a null read at end of input all
    // skip it.
    if(readLine() == "y")   
    	runFullParallelProductShortCETests
    	
    // This test measures the performance of the incremental system, where one process is added at a time.
        
    println("Do you want to run test \"Incr. wo. backtracking, short counterex.\"? y/n")
    if(readLine() == "y")   
    	runIncrNoBTShortCETests
    	  
    // This test measures the performance for the case where the full parallel product
    // of all remaining processes is constructed before every language 
    // inclusion test.
    
    println("Do you want to run test \"full parallel product, LONG counterex.\"? y/n")
    if(readLine() == "y")   
     	runFullParallelProductLongCETests
     	  
    // This test measures the performance of the incremental system, where one process is added at a time.
        
    println("Do you want to run test \"Incr. wo. backtracking, LONG counterex.\"? y/n")
    if(readLine() == "y")   
      	runIncrNoBTLongCETests
    
    // This test measures the performance of the incremental system, where one process is added at a time,
	// using a mutant that requires backtracking once.
      
    println("Do you want to run test \"Incr. w. 1x backtracking, LONG counterex.\"? y/n")
    if(readLine() == "y")   
    	runIncr1xBTLongCETests
    	  
    // This test measures the performance of the case where backtracking is necessary.
    
    println("Do you want to run test \"Incr. Backtracking\"? y/n")
    if(readLine() == "y")   
      	runIncrBTTests
      	
    // This test measures the size of the parallel products of
    // S1 || M' where M' is the mutant of the spec S1 || S2.
      
    println("Evaluate S1||M' against S1||S2 for endless backtracking? y/n")
    if(readLine() == "y")   
        	runParallelProdComp
    // Reached only if no chosen benchmark threw, because an unexpected outcome in any of them
    // raises an exception that ends main.
    println()
    println("Formats 2013 Case Study Done.")
  }
  
}
