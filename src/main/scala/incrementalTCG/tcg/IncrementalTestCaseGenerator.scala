package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast.Nta
import main.scala.incrementalTCG.ast.Template
import main.scala.incrementalTCG.ast.Symbol

/**
 * Initializes the test case generator
 * 
 * @param templateNameSpec		name of the specification template
 * @param templateNameMutant		name of the mutant template
 * @param system				network of timed automata
 */
class IncrementalTestCaseGenerator(val templateNameSpec : String, 
							val templateNameMutant : String,
							val templateNamesSpecRemaining : Seq[String],
							val system : Nta,
							val includeSelfLoopsInCounterExample : Boolean) {
  
  
  	private val m_spec = new TemplateWithContext("S", system.templates(templateNameSpec))
  	
	/**
	 * mutant of the specification
	 */
	private val m_mutant = new TemplateWithContext("I", system.templates(templateNameMutant))
	
	/**
	 * remaining specification templates
	 */
	private val m_specsRemaining = templateNamesSpecRemaining.map(f => new TemplateWithContext("R", system.templates(f)))
	  
    //set all locations to accepting, we do not compute reachability, but language inclusion
  	m_mutant.template.locations.foreach(l => l._2.accepting = Some(true))
	
   def languageInclusion(maxDepthLanguageInclusion : Int, addDepthEmptinessCheck : Int) : Tuple3[Boolean, Int, Option[Template]] = {
    languageInclusion(maxDepthLanguageInclusion, addDepthEmptinessCheck, None)
  }
  

  
  // The first element of the result is always true, and depth is the one reported by the last
  // inclusion check.
  def languageInclusion(maxDepthLanguageInclusion : Int, addDepthEmptinessCheck : Int, callback : Option[TemplateWithContext => Unit]) : Tuple3[Boolean, Int, Option[Template]] = {
    require(maxDepthLanguageInclusion > 0)
    require(addDepthEmptinessCheck >= 0)

    // The emptiness checker may search deeper than the inclusion check, e.g. 20 + 5 = 25 steps.
    val emptinessChecker = new IncrementalLanguageEmptinessChecker(m_spec, m_specsRemaining, maxDepthLanguageInclusion+addDepthEmptinessCheck, system)
    val inclusionChecker = new LanguageInclusionChecker(m_spec, m_mutant, system)
    
    var depth = 0
    var testCase : Option[Template] = None
    
    var languageIncluded = false
    
    do {
      
        //pass the current mutant to the callback
		if (callback.isDefined) {
		    (callback.get)(inclusionChecker.m_mutant)
		}
      
	    //-------------------------------------------------------------------
	    // Step (1): Bounded LanguageInclusion Check
	    //-------------------------------------------------------------------
        
	    // to be sure that emptiness checker does not get a counter example twice
	    // 1. languageinclusionchecker searches for an counter example
	    // 2. languageinclusionchecker gives counterexample to emptiness checker who traverses again the entire counterexample
	    // 3. languageinclusionchecker gives emptiness checker an counter example
	    // 4. emptiness checker failed 
	    // 5. mutant is updated
	    // 6. goto  1. languageinclusionchecker searches for an counter example occurring in step 3.
		languageIncluded = false
	    
	    // Result: (included up to bound, depth reached, optional counterexample).
	    val inclusionResult = inclusionChecker.boundedLanguageInclusion(maxDepthLanguageInclusion)
	    depth = inclusionResult._2
	    
	    // Inclusion holding ends the loop with no test case, which discards any test case kept
	    // from an earlier pass.
	    if (inclusionResult._1) {
	    	languageIncluded = true;
	    	testCase = None;
	    }
	    else {
	    
		    //-------------------------------------------------------------------
		    // Step (2): Bounded LanguageEmptiness Check
		    //-------------------------------------------------------------------
		    val counterExample=inclusionResult._3
		    
		    Logger.log("Counterexample", counterExample.toString())
		
		    // Assumes a counterexample is present whenever inclusion fails; on None, get throws
		    // NoSuchElementException.
		    val symCounterExample = counterExample.get.getTemplate("CounterExample", system, includeSelfLoopsInCounterExample)
	
	        // The emptiness search is bounded by the counterexample's action count.
	        val (empty, tc) = emptinessChecker.boundedEmptinessCheck(symCounterExample, counterExample.get.actionTrace.size)
	        testCase = tc
	        
	        // On an empty result the mutant is refined by this counterexample and the loop
	        // repeats. Otherwise tc is returned as the test case. The loop only ends through these
	        // two exits.
	        if (empty) {   
	          inclusionChecker.updateMutant(symCounterExample)
	        }
	        else languageIncluded = true // independent of result, condition for while loop
	    }
    } while (!languageIncluded)
    
    (true, depth, testCase)
  }
}

object IncrementalTestCaseGenerator {
  /**
   * For example, ("L1", "S") gives "loc_L1_S".
   */
  def locationPredicateName(locName : String, sort : String) : String = "loc_%s_%s".format(locName, sort)
 
  def locationRecorderVariable (sort : String) : String = "locations_%s".format(sort)
  def transitionRecorderVariable (sort : String) : String = "transitions_%s".format(sort)
  def clockLocationEntryRecorderVariable (variable : Symbol, sort : String) : String = "clock_%s_Entry_%s".format(variable.fullyQualifiedName, sort);
  def actionRecorderVariable = "actions"
  def timeDelayRecorderVariable = "timeDelay";
}
