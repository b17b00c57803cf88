/*
 * Checks to a bounded depth whether an implementation template can do something its specification
 * template cannot. Both templates are encoded as SMT-LIB2 text for Z3. A model of that formula is
 * then turned into a test case in the des (Aldebaran) text format. Construction normalises clones
 * of both networks with CoerceConstants and derives the location and action numberings that every
 * encoding method shares. languageInclusion fills the per-depth table of specification
 * transitions, asserts step 0, then asserts one disjunction over depths 1..maxDepth that pairs the
 * history of earlier steps with a violation at each depth. generateTC decodes a model such as the
 * one languageInclusion returns, through the same numberings.
 */
package main.scala.incrementalTCG.tcg.initial

import java.io.File
import java.io.PrintWriter
import scala.util.matching.Regex
import scala.collection.mutable.HashSet
import scala.collection.mutable.LinkedHashMap
import scala.collection.mutable.ListBuffer
import z3.scala.Z3Config
import z3.scala.Z3Context
import z3.scala.Z3Model
import main.scala.incrementalTCG.ast.Location
import main.scala.incrementalTCG.ast.Nta
import main.scala.incrementalTCG.ast.Template
import main.scala.incrementalTCG.ast.Transition
import main.scala.incrementalTCG.ast.Variable
import main.scala.incrementalTCG.ast.ClockType
import main.scala.incrementalTCG.ast.IntType
import main.scala.incrementalTCG.ast.IdentifierExpression
import main.scala.incrementalTCG.ast.ConstantExpression
import main.scala.incrementalTCG.ast.Channel
import main.scala.incrementalTCG.ast.UnOpFront
import main.scala.incrementalTCG.ast.BinOp
import main.scala.incrementalTCG.ast.Expression
import main.scala.incrementalTCG.compiler.visitors.CoerceConstants

/**
 * Fields are initialised in declaration order. The templates must therefore be looked up before
 * the maps built from them, and m_actionMap comes last because it reads both templates.
 */
class TestCaseGeneratorBackup2(
  val templateNameSpec : String,
  val templateNameImplementation : String,
  spec : Nta,
  impl : Nta
) {

  	/**
  	 * CoerceConstants runs on clones of spec and impl, and every field below reads only these
  	 * results.
  	 */
  	val modelS = CoerceConstants.run(spec.clone)
	val modelI = CoerceConstants.run(impl.clone)

	/**
	 * Both flags are constant false, so log and logTime print nothing as written.
	 */
	private val m_timingOutput : Boolean = false;
	private val m_debugOutput : Boolean = false;
	/**
	 * Stays null until languageInclusion sets it. That method's null check limits each instance to
	 * one run.
	 */
	private var m_z3Context : Z3Context = null;
	
	/**
	 * Maps depth e (1..maxDepth) to the specification transitions leaving the locations reached
	 * after e-1 steps from the initial location. It is filled by languageInclusion and read by
	 * getPrevHistory and getAssertion, which throw NoSuchElementException for a depth that was not
	 * filled.
	 */
	private var stransitions : LinkedHashMap[Int, List[Transition]] = new LinkedHashMap[Int, List[Transition]]()
	
	private val m_templateS : Template =
		modelS.templates (templateNameSpec)

	/**
	 * Location name to number 1..n in the template's iteration order; the SMT location variables
	 * take these numbers.
	 */
	private val m_locationMapS : LinkedHashMap[String, Int] =
		populateLocationMap (m_templateS)

	/**
	 * Location objects in the same iteration order as the number map, so the timeStep loops walk
	 * locations in numbering order.
	 */
	private val m_locationListS : Seq[Location] =
		(new ListBuffer[Location] /: m_templateS.locations) ((a, b) => a += b._2)

	private val m_globVarListS : ListBuffer[Variable] =
 		m_templateS.getSymbols (classOf[Variable])

 	// Keeps only clock-typed symbols: non-clocks map to null and are filtered out. These clocks
 	// feed the time-passage and step encodings.
 	private val m_clockListS : Seq[Variable] = m_globVarListS.map (f => f.aType match {case cl : ClockType => f; case _ => null}).filter (f => f != null)
	
	/**
	 * Variables each transition reports through getSymbolsLocal with an accept-all filter,
	 * flattened over all transitions; emitVariables declares one Int constant per variable per
	 * step.
	 */
	private val m_selectVarListS : Seq[Variable] =
		m_templateS.transitions.map (f => f.getSymbolsLocal (classOf[Variable]) ((v) => true)).flatten

	private val m_selectVarMapS : LinkedHashMap[String, Variable] =
		(new LinkedHashMap[String, Variable] /: m_selectVarListS) ((a, b)=> a += (b.fullyQualifiedName -> b))

	/**
	 * Per-depth table for the implementation, filled by populateTreeLists; the SMT encodings use
	 * all implementation transitions instead.
	 */
	private var mtransitions : LinkedHashMap[Int, List[Transition]] = new LinkedHashMap[Int, List[Transition]]()
	
	private val m_templateI : Template =
		modelI.templates (templateNameImplementation)

	private val m_locationMapI : LinkedHashMap[String, Int] =
		populateLocationMap (m_templateI)

	private val m_locationListI : Seq[Location] =
		(new ListBuffer[Location] /: m_templateI.locations) ((a, b) => a += b._2)

	private val m_globVarListI : ListBuffer[Variable] =
 		m_templateI.getSymbols (classOf[Variable])

 	private val m_clockListI : Seq[Variable] = m_globVarListI.map (f => f.aType match {case cl : ClockType => f; case _ => null}).filter (f => f != null)
	
	private val m_selectVarListI : Seq[Variable] =
		m_templateI.transitions.map (f => f.getSymbolsLocal (classOf[Variable]) ((v) => true)).flatten

	private val m_selectVarMapI : LinkedHashMap[String, Variable] =
		(new LinkedHashMap[String, Variable] /: m_selectVarListI) ((a, b)=> a += (b.fullyQualifiedName -> b))


	/**
	 * One action numbering shared by both templates, so an action variable's value names the same
	 * action on both sides. The implementation's transitions are handed over first.
	 */
	private val m_actionMap : LinkedHashMap[String, Int] =
		populateActionMap (Seq(m_templateI, m_templateS))



	
	
	
	/**
	 * Numbers start at 1 and stay dense, so three locations get 1, 2 and 3. getSmtString bounds
	 * location variables by the map's size, which relies on this.
	 */
	private def populateLocationMap (
		t : Template
	) : LinkedHashMap[String, Int] = {

		val result = new LinkedHashMap [String, Int] ()
		var counter : Int = 0

		for (f <- t.locations) yield {

			counter = counter + 1
			result += (f._1 -> counter)
		}

		result
	}


	/**
	 * Hands the one shared map to TestCaseGeneratorUtils.getSynchronisationVariables for every
	 * transition of each template in order; the result is whatever entries those calls leave in
	 * it.
	 */
	private def populateActionMap (
		l : Seq[Template]
	) : LinkedHashMap[String, Int] = {

		val result = new LinkedHashMap [String, Int] ()

		for (t <- l) yield {

			for (f <- t.transitions) yield {

				TestCaseGeneratorUtils.getSynchronisationVariables (f, Some(result))
			}
		}

		result
	}


	/**
	 * MODEL true makes Z3 build models, which languageInclusion needs for checkAndGetModel.
	 */
	private def initZ3 : Z3Context = {

		val config : Z3Config = new Z3Config (
				"MODEL" -> true)
		val context : Z3Context= new Z3Context (config)

		z3.scala.toggleWarningMessages (true)

		context
	}
	
	
	/**
	 * Declares one Int constant per IntType variable for the given side and step. Any other type
	 * is only reported on stdout and gets no declaration.
	 */
	private def emitVariables (
		smtStr : StringBuilder,
		postfix : String,
		stepNr : Int,
		vars : Seq[Variable]
	) = {

		for (f <- vars) yield {
			
			val symName = SmtSelectionVariable (f, postfix, stepNr)

			f.aType match {
				
				case bType : IntType =>
					smtStr append ("(declare-fun %s() Int) \n".format (symName))

				case _ @ x =>
					println ("Type %s not supported".format (x.getClass.getName))
			}
			
		}
	}


	private def emitSelectVariableConstraints (
		 smtStr : StringBuilder,
		 stepNr : Int,
		 selectVarListI : Seq[Variable],
		 selectVarListS : Seq[Variable]
	) = {
		
		// Selection values must agree between spec and implementation at the same step. A variable
		// that is not IntType is left out, as emitVariables declares none for it.
		for (se <- selectVarListS) {
			
			val specVarName = SmtSelectionVariable (se, "S", stepNr)
			val implVarName = SmtSelectionVariable (se, "I", stepNr)
			
			se.aType match {
				
				case bType : IntType =>
					smtStr append ("(assert (= %s %s)) \n".format (specVarName, implVarName))

				case _ =>
			}
		}

		// Same equality for the implementation's selection variables; a variable in both lists
		// gets the assertion twice, which Z3 accepts.
		for (se <- selectVarListI) {
			
			val specVarName = SmtSelectionVariable (se, "S", stepNr)
			val implVarName = SmtSelectionVariable (se, "I", stepNr)
			
			se.aType match {
				
				case bType : IntType =>
					smtStr append ("(assert (= %s %s)) \n".format (specVarName, implVarName))

				case _ =>
			}
		}
	}
	
	
	/**
	 * Makes the implementation accept every input in every location. Where transitions carry the
	 * input, it adds one self-loop guarded by the negated disjunction of their guards, which assigns
	 * nothing. Where no transition carries it, it adds an unguarded self-loop receiving it. The
	 * result is emitted as extra disjuncts of the implementation discrete step.
	 */
	private def angelicCompletion(
			k : Int) : String = {
		var completionString = new StringBuilder("")
		
		// Distinct action names of transitions whose direction is "?". The .get throws if
		// getAction yields no direction for some transition.
		val inputs : List[String] = m_templateI.transitions.foldLeft(Nil : List[String])((all, t) => Transition.getAction (t)._2.get match {case "?" => Transition.getAction(t)._1 :: all; case _ => all} ).distinct
				
		for (location <- m_locationListI) yield {
			
			
			
			for (input <- inputs) yield {
			
			if(input == "unlock" && location.getName == "id_3") print("b")
			// Set by the first transition from this location whose action name equals the input.
			// Only one guarded self-loop is emitted per location and input, however many such
			// transitions exist.
			var inputAlreadyExisting : Boolean = false
			 m_templateI.transitions.filter(tr => tr.source == location).map(transition => 
				if (Transition.getAction (transition)._1 == input && ! inputAlreadyExisting){
					if(input == "unlock" && location.getName == "id_3") print("c")
					inputAlreadyExisting = true
				
				val newTransition : Transition = new Transition(None, None, None, Some("tr"), m_templateI)
				newTransition.target = transition.source
				newTransition.source = transition.source
				// The disjunction covers every transition from this location with that action
				// name, and a missing guard counts as true. reduce never sees an empty list,
				// because the transition that reached here is in it. Example: guards g1 and g2
				// give not (g1 || g2).
				newTransition.guard = Some(new UnOpFront("not", m_templateI.transitions.filter(tr => tr.source == location && Transition.getAction (tr)._1 == input)
					.map(tr => tr.guard.getOrElse(ConstantExpression("true"))).reduce[Expression]((a, b) => BinOp("||", a, b))))
				newTransition.assignment = None
				// Reusing the existing synchronisation keeps the self-loop on the same channel and
				// direction.
				newTransition.synchronisation = transition.synchronisation
				
				
				completionString append ("; I-%s %s\n".format (newTransition.toString, Transition.getAction (newTransition)))
	
				completionString append (
						TestCaseGeneratorUtils.discStep ("I", newTransition, k,
								m_actionMap, m_locationMapI,
								m_globVarListI, m_clockListI)
						+ "\n")
		
				completionString append ("\n")
				
				
				}				
			)
			// No transition from this location carries the input, so the self-loop accepts it with
			// guard true.
			if(! inputAlreadyExisting) {
			
				
				val newTransition : Transition = new Transition(None, None, None, Some("tr"), m_templateI)
				newTransition.target = location
				newTransition.source = location
				newTransition.guard = Some(ConstantExpression("true"))
				newTransition.assignment = None
				
				// The action name is the channel name, e.g. "unlock".
				val id : IdentifierExpression = new IdentifierExpression(Channel(None, input, None))
				// The "?" direction makes the new self-loop receive the input.
				id.syncDirection = Some("?")
				
				newTransition.synchronisation = Some(id)
				
				
				
				completionString append ("; I-%s %s\n".format (newTransition.toString, Transition.getAction (newTransition)))
	
				completionString append (
						TestCaseGeneratorUtils.discStep ("I", newTransition, k,
								m_actionMap, m_locationMapI,
								m_globVarListI, m_clockListI)
						+ "\n")
		
				completionString append ("\n")
				
				
				
			}
			}
			
		}
		
		return completionString.mkString
	}

	/**
	 * Step 0 declares the global and selection variables of both sides, equates the selection
	 * values, and fixes location index 1 to each template's initial location number. Location
	 * index k+1 holds the location after step k, which is why step 0 declares index 1.
	 */
	private def getSmtStringStep0 () : String = {
		
		val smtStr : StringBuilder = new StringBuilder ()

		// Global variables
		TestCaseGeneratorUtils.emitGlobalVariablesStep0 (smtStr, "I",
			m_globVarListI)

		TestCaseGeneratorUtils.emitGlobalVariablesStep0 (smtStr, "S",
			m_globVarListS)

		// Selection variables of the edges.
		emitVariables (smtStr, "I", 0, m_selectVarListI)

		emitVariables (smtStr, "S", 0, m_selectVarListS)

		emitSelectVariableConstraints (smtStr, 0, m_selectVarListI, m_selectVarListS)

		// Location variable
		// We number location variables by step numbers
		val locVarNameIStep1 = SmtLocationRecorderVariable ("I", 1)

		smtStr append ("(declare-fun %s() Int) ".format (locVarNameIStep1))

		smtStr append ("(assert (= %s %s)) \n"
			.format (locVarNameIStep1, m_locationMapI (m_templateI.init)))

		// location of the specification in the first step
		val locVarNameSStep1 = SmtLocationRecorderVariable ("S", 1)

		smtStr append ("(declare-fun %s() Int) ".format (locVarNameSStep1))

		smtStr append ("(assert (= %s %s)) \n"
			.format (locVarNameSStep1, m_locationMapS (m_templateS.init)))
		
		return smtStr.toString()
	}
	
	
	/**
	 * Declares the fresh constants of step k: globals, selection values, a Real delay in [0, 500],
	 * the action number, and the locations after the step (index k+1). It also adds their bounds
	 * and the time-passage constraints. getPrevHistory and getAssertion tie these to transitions.
	 */
	private def getSmtString (
		k : Int
	) : String = {

		require (k > 0)

		val smtStr : StringBuilder = new StringBuilder ()

		// Global variables
		smtStr append ("; Global Variables Step %s\n".format (k))

		TestCaseGeneratorUtils.emitGlobalVariablesStepK (smtStr, k, "I",
			m_globVarListI)

		TestCaseGeneratorUtils.emitGlobalVariablesStepK (smtStr, k, "S",
			m_globVarListS)

		smtStr append "\n"

		// Selection variables of the edges.
			smtStr append ("; Selection Variables Step %s\n".format (k))

		emitVariables (smtStr, "I", k, m_selectVarListI)

		emitVariables (smtStr, "S", k, m_selectVarListS)

		emitSelectVariableConstraints (smtStr, k, m_selectVarListI, m_selectVarListS)

		smtStr append "\n"

		// Time delay of step k
		val timeDelayVarName = SmtTimeDelayRecorderVariable (k)

		smtStr append ("; Time Delay Variable Step %s\n".format (k))

		smtStr append ("(declare-fun %s() Real) ".format (timeDelayVarName))

		smtStr append ("(assert (>= %s 0.0)) ".format (timeDelayVarName))
		
		smtStr append ("(assert (<= %s 500.0)) \n".format (timeDelayVarName))
		

		// Constraints for time passage
		smtStr append ("%s\n".format (TestCaseGeneratorUtils.timePassageAssert (
			"I", k, m_clockListI)))

		smtStr append ("%s\n\n".format (TestCaseGeneratorUtils.timePassageAssert (
			"S", k, m_clockListS)))

		// Choice of discrete step in step k
		val actVarNameStepK = SmtActionRecorderVariable (k)

		smtStr append ("; Chosen Action In Step %s\n".format (k))

		smtStr append ("(declare-fun %s() Int) ".format (actVarNameStepK))

		smtStr append ("(assert (>= %s 1)) ".format (actVarNameStepK))
		
		// With, say, 5 entries in m_actionMap, the chosen action is an integer from 1 to 5.
		smtStr append ("(assert (<= %s %s)) \n\n".format (actVarNameStepK,
			m_actionMap.size))

		// location of the implementation in step k
		val locVarNameIStepKPlus1 = SmtLocationRecorderVariable ("I", k + 1)

		smtStr append ("; Location Of Implementation Step %s\n".format (k))

		smtStr append ("(declare-fun %s() Int) ".format (locVarNameIStepKPlus1))

		smtStr append ("(assert (>= %s 1)) ".format (locVarNameIStepKPlus1))

		smtStr append ("(assert (<= %s %s))\n\n".format (locVarNameIStepKPlus1,
			m_locationMapI.size))

		// location of the specification in step k
		val locVarNameSStepKPlus1 = SmtLocationRecorderVariable ("S", k + 1)

		smtStr append ("; Location Of Specification Step %s\n".format (k))

		smtStr append ("(declare-fun %s() Int) ".format (locVarNameSStepKPlus1))

		smtStr append ("(assert (>= %s 1)) ".format (locVarNameSStepKPlus1))

		smtStr append ("(assert (<= %s %s))\n\n".format (locVarNameSStepKPlus1,
			m_locationMapS.size))

		return smtStr.toString()
	}
	
	private def getPrevHistory (k:Int) : String = {
		var previousHistory : StringBuilder = new StringBuilder ()
		previousHistory append("\n (and \n ")
		
		previousHistory append("  (or \n")
		
		previousHistory append "; Implementation Time Steps\n"

		for (location <- m_locationListI) {

			previousHistory append (
				TestCaseGeneratorUtils.timeStep ("I", location, m_locationMapI,
					k, m_clockListI))

			previousHistory append "\n"
		}
		
		previousHistory append "  ) \n  (or \n"
		
		previousHistory append "; Specification Time Steps\n"

		for (location <- m_locationListS) {

			previousHistory append (
				TestCaseGeneratorUtils.timeStep ("S", location, m_locationMapS,
					k, m_clockListS))

			previousHistory append "\n"
		}
		
		previousHistory append (") \n")
		
		// discrete step
		previousHistory append "  (or \n"
		

		// All implementation steps
		for (transition <- m_templateI.transitions) {

			previousHistory append ("; I-%s %s\n".format (transition.toString,
				Transition.getAction (transition)))

			previousHistory append (
				TestCaseGeneratorUtils.discStep ("I", transition, k,
					m_actionMap, m_locationMapI,
					m_globVarListI, m_clockListI) + "\n")

			previousHistory append "\n"
		}

		// Completion self-loops join the implementation's discrete disjunction, so an input the
		// implementation has no transition for still gives it a step.
		previousHistory append angelicCompletion(k)
		
		previousHistory append "  ) \n  (or \n"
		

		// All specification steps
		for (transition <- stransitions (k)) {

			previousHistory append ("; S-%s %s\n"
				.format (transition.toString, Transition.getAction (transition)))

			previousHistory append (
				TestCaseGeneratorUtils.discStep ("S", transition, k,
					m_actionMap, m_locationMapS,
					m_globVarListS, m_clockListS) + "\n")

			previousHistory append "\n"
		}

		// Z3 takes no empty (or)
		if (stransitions (k).isEmpty) previousHistory append "false"

		previousHistory append "  ) \n ) \n"
		return previousHistory.toString
	}
	
	/**
	 * Encodes a violation at step k as a disjunction of two cases. In (1) the implementation
	 * delays and moves while the specification's delay is ruled out location by location. In (2)
	 * both delay, the implementation moves through discStepAssert, and notDiscStepAssert holds for
	 * every depth-k specification transition.
	 */
	private def getAssertion (k : Int) : String = {
		
		var assertion : StringBuilder = new StringBuilder ()
		assertion append " \n (or \n"
		assertion append "; (1) A time step is possible in I but not in S\n"
		assertion append "    (and \n"
		
		// time step in implementation
		assertion append "      (or \n"

		assertion append "; Implementation Time Steps\n"

		for (location <- m_locationListI) yield {

			assertion append (
				TestCaseGeneratorUtils.timeStep ("I", location, m_locationMapI,
					k, m_clockListI))

			assertion append "\n"
		}

		assertion append "      ) \n"

		// NO time step in specification
		assertion append "      (and \n"

		assertion append "; NOT Specification Time Steps\n"

		// One conjunct per specification location, each a notTimeStep result wrapped in not.
		for (location <- m_locationListS) yield {

			assertion append "    (not "

			assertion append (
				TestCaseGeneratorUtils.notTimeStep ("S", location, m_locationMapS,
					k, m_clockListS))

			assertion append "    ) \n"
		}

		assertion append "      ) \n"

		// discrete step
		assertion append "      (or \n"

		// All implementation steps
		for (transition <- m_templateI.transitions) yield {

			assertion append (
				TestCaseGeneratorUtils.discStep ("I", transition, k,
					m_actionMap, m_locationMapI, m_globVarListI, m_clockListI))

			assertion append "\n"
		}

		assertion append "      ) \n"

		assertion append "    ) \n"

		assertion append "; (2) Time step is ok and discrete step (that leads to an output) in I BUT NOT in S\n"
		assertion append "    (and \n"

		// time step in implementation
		assertion append "      (or \n"

		assertion append "; Implementation Time Steps\n"

		for (location <- m_locationListI) yield {

			assertion append (
				TestCaseGeneratorUtils.timeStep ("I", location, m_locationMapI,
					k, m_clockListI))

			assertion append "\n"
		}

		assertion append "      ) \n"

		// time step in specification
		assertion append "      (or \n"

		assertion append "; Specification Time Steps\n"

		for (location <- m_locationListS) yield {

			assertion append (
				TestCaseGeneratorUtils.timeStep ("S", location, m_locationMapS,
					k, m_clockListS))

			assertion append "\n"
		}

		assertion append "      ) \n"

		// discrete step
		assertion append "      (or \n"

		assertion append "; Implementation Discrete Steps\n"

		// set when the implementation has an output transition
		var hasOutput : Boolean = false

		// All implementation steps
		for (transition <- m_templateI.transitions) yield {

			assertion append (
				TestCaseGeneratorUtils.discStepAssert ("I", transition, k,
					m_actionMap, m_locationMapI, m_globVarListI, m_clockListI))

			val (act, io) = Transition.getAction (transition)

			// io.get throws if getAction gives no direction; this SMT comment follows the
			// transition's discStepAssert term already appended.
			if (io.get == "?")
				assertion append ("; skipping input %s (%s)\n".format (act, transition.toString))

			if (io.get == "!")
				hasOutput = true
		}

		if (! hasOutput)
			assertion append "false"

		assertion append "      ) \n"

		// no discrete step
		assertion append "    (and \n"

		assertion append "; No Specification Discrete Step\n"

		// All specification steps
		for (transition <- stransitions (k)) yield {

			assertion append (
				TestCaseGeneratorUtils.notDiscStepAssert ("S", transition, k,
					m_actionMap, m_locationMapS, m_globVarListS, m_clockListS))
		}

		// Z3 takes no empty (and)
		if (stransitions (k).isEmpty) assertion append "true"

		assertion append "      ) \n"

		assertion append "    ) \n"

		assertion append "  ) \n"
		
		return assertion.toString()
	}

	private def log (
		caption : String,
		context : String
	) = {

		if (m_debugOutput) {
			println ("*****%s*********".format (caption))
			println (context)
		}
	}

	private def logTime (
		msg : String
	) = {

		if (m_timingOutput) {
			println ("%s: %s".format (java.util.Calendar.getInstance ().getTime (), msg));
		}
	}

	/**
	 * Every line starts with ';', so the mapping is an SMT-LIB comment block that can prefix the
	 * SMT input without changing it; languageInclusion starts initSmt with it.
	 */
	private def writeDebugInfo : String = {
		
		var msg : StringBuilder = new StringBuilder

		// Write some debug output
		// Map of Events
		msg append "; Event Mapping\n"

		for (f <- m_actionMap) yield {

			msg append (";\t%s == %s\n".format (f._1, f._2))
		}

		msg append "\n"

		// Map of locations
		msg append "; Location Mapping I\n"

		for (f <- m_locationMapI) yield {

			msg append (";\t%s == %s\n".format (f._1, f._2))
		}

		msg append "\n"

		msg append "; Location Mapping S\n"

		for (f <- m_locationMapS) yield {

			msg append (";\t%s == %s\n".format (f._1, f._2))
		}

		msg append "\n"
		
		return msg.toString()
	}

	/**
	 * Returns true in first position on both branches and k = maxDepth + 1 after the loop. The
	 * third element is a model if the violation formula is satisfiable, else None. An
	 * unsatisfiable step 0 throws RuntimeException.
	 */
	def languageInclusion (
		maxDepth : Int
	) : Tuple3[Boolean, Int, Option[Z3Model]] = {

		require (maxDepth > 0)
		// m_z3Context is set just below and never reset, so a second call fails here.
		require (m_z3Context == null)

		m_z3Context = initZ3
		val solver = m_z3Context

		// Single-letter progress markers go to stdout here and below.
		println("k")
		var initSmt : String = writeDebugInfo

		// Unrolls the template breadth-first from its initial location: level e holds every
		// transition leaving a location reached at level e-1. Example: init A with A->B and A->C
		// gives level 1 {A->B, A->C} and level 2 the transitions leaving B and C. A location
		// reached along two paths contributes its transitions twice.
		def populateTreeLists(t :Template, sort : String, maxDepth:Int) : Unit = {
			var toProcess : List[Location] = List(t.locations (t.init))
			var resultLocations : List[Location] = Nil
			var resultTransitions : List[Transition] = Nil

			var counter : Int = 0

			// Collects the transitions leaving the given locations and their targets
			def populateOneTreeMap(d : Int, old : List[Location]) : Tuple2[List[Transition], List[Location]] = {
				
				var trlist : List[Transition] = Nil
				var toProcess : List[Location] = Nil
				old.map(o => { 
					t.transitions.filter(tr => tr.source == o ).map(tr => {
						counter = counter + 1
						
						// Prepending reverses the scan order; the encodings put these transitions
						// in a disjunction, where order has no effect.
						trlist = tr :: trlist
						toProcess = tr.target :: toProcess
					})
				})
				Tuple2(trlist, toProcess)
			}
			
			for (e <- 1 to maxDepth) yield { 
				var (transitions, targets) = populateOneTreeMap(0, toProcess)
				if (sort == "S"){
					// Depth e keys the transitions available at step e of getPrevHistory and
					// getAssertion.
					stransitions +=  (e -> transitions)
				}
				else {
					mtransitions +=  (e -> transitions)
				}
				toProcess = targets
			}
		}

		def writeToFile(p: String, s: String): Unit = {
			val pw = new PrintWriter(new File(p))
			try pw.write(s) finally pw.close()
		}
			
		// Must run before the loop below, which reads stransitions(k) for every k up to maxDepth.
		populateTreeLists(m_templateS, "S", maxDepth)
		populateTreeLists(m_templateI, "I", maxDepth)
		

		// Build initial SMT string
		initSmt = initSmt + getSmtStringStep0()

		log ("InitSmtStr", initSmt)

		// Assert always true stuff
		solver.assertCnstr (m_z3Context.parseSMTLIB2String (initSmt))

		
		// check yields an Option, and get throws when it is None. Unsat here means step 0 alone is
		// contradictory and leads to the exception below.
		if(solver.check.get){

			solver.push()
			
			// Print time
			logTime ("Push of initial cond")
			
			println("t")
	
			var k = 1
			var addSmtStr : StringBuilder = new StringBuilder
			var assertion : StringBuilder = new StringBuilder
			var prevHistory : StringBuilder = new StringBuilder
			var composed : StringBuilder = new StringBuilder
			
			prevHistory append("(and true ")
			composed append("(or ")
			
			// Example with maxDepth 2: composed ends as (or (and (and true ) A1) (and (and true H1
			// ) A2) ), where Ai is getAssertion(i) and Hi is getPrevHistory(i).
			while(k <= maxDepth){
				addSmtStr append getSmtString (k)
				
				// The violation at step k is conjoined with the histories of steps 1..k-1, and the
				// steps are then joined into one disjunction.
				composed append ("(and " + prevHistory.mkString + ") " + getAssertion(k) + ") ")
				prevHistory append (getPrevHistory(k) + " ")
				
				k = k+1
			}
			composed append(")")
			prevHistory append(")")
			
			
			println("v")
			
			// The string repeats initSmt, so the step-0 declarations sit in the same text as the
			// per-step declarations and the formula that references them.
			solver.assertCnstr(m_z3Context.parseSMTLIB2String(initSmt + addSmtStr.mkString + " (assert " + composed.mkString + " )"))
			
			// Solve with all specified transitions
			if (solver.check.get) {
				// checkAndGetModel checks again, and its second element is the model returned.
				println("b")
				(true, k, Some (solver.checkAndGetModel()._2))
			} else {
				// Specification conforms to implementation
				println("a")
				(true, k, None)
			}
		}
		else{
			// Unable to push initial state
			throw new RuntimeException ("Cannot push initial state.")
		}
	}
	 
	 
	 private def convertToDouble (
		 input : String
	 ) : Double = {
		 
		 val Rational = new Regex ("(\\d+)/(\\d+)")
		 
		 input match {
			 case Rational (numerator, denominator) => numerator.toDouble / denominator.toDouble
			 case _ => input.toDouble
		 }
	 }
	 
	
	 // States are numbered from the spec location numbers, with the initial location renumbered to
	 // 0. Each step adds a delay edge and an action edge through an intermediate state, and the
	 // path ends in a state looping on obs fail.
	 def generateTC (
		model : Z3Model
	 ) : String = {
	 
		var actCounter : Int = 0
		var actionMap : LinkedHashMap[Int, String] = new LinkedHashMap[Int, String]
		var locationMap : LinkedHashMap[Int, Int] = new LinkedHashMap[Int, Int]
		var selectMap : LinkedHashMap[String, Int] = new LinkedHashMap[String, Int]
		var locMap : LinkedHashMap[Int, String] = new LinkedHashMap[Int, String]
		var timeMap : LinkedHashMap[Int, Double] = new LinkedHashMap[Int, Double]
		
		// Sorts each model constant by the recorder variable pattern its name matches; any other
		// constant is ignored.
		for ((decl, ast) <- model.getModelConstantInterpretations) {
			decl.getName.toString match {
				// Only specification locations go into locationMap and locMap; a value matching no
				// location number is stored as 0 with an empty name.
				case SmtLocationRecorderVariable (sort, idx) =>
					if(sort == "S"){
						var locationID : Int = 0
						var locIDString : String = ""
						for ((name, id) <- m_locationMapS) {
							if (id == (ast.toString.toInt)) {
								locationID = id
								locIDString = name
							}
						}
						locationMap +=  (idx -> locationID)
						locMap += (idx -> locIDString)
					}
					else{
						var locIDString : String = ""
						for ((name, id) <- m_locationMapI) {
							if (id == (ast.toString.toInt)) {
								
								locIDString = name
							}
						}
					}
					
				case SmtActionRecorderVariable (k) =>
					// actCounter counts the action constants the model interprets and fixes the
					// intermediate-state offset 2 * actCounter used below.
					actCounter = actCounter + 1
					var actionName : String = ""
					for ((name, id) <- m_actionMap) {
						if (id == (ast.toString.toInt)) {
							actionName = name
						}
					}
					// An action number with no entry in m_actionMap yields an empty name.
					actionMap += (k -> actionName)
					
				case SmtTimeDelayRecorderVariable (k) =>
					val time : Double = convertToDouble (ast.toString)
					timeMap += (k -> time)
					
				case SmtSelectionVariable (name) =>
					val sel : Int = ast.toString.toInt
					
					selectMap += (decl.getName.toString -> sel)
					
					
					
				case _ => {}
			}	
		}
		Console.println()
		
		
		var testcase : StringBuilder = new StringBuilder()
		
		val size : Int = locationMap.size
		
		// Steps in the spec's initial location become state 0, the des initial state. Every index
		// 1..size must be present, or get throws.
		for(num <- 1 to size) {
			if(locationMap.get(num).get == m_locationMapS.get(m_templateS.init).get) {
				locationMap +=  (num -> 0)
			}
		}
		
		// Collects the distinct state numbers used, for the header's state count; state 0 is
		// always in it.
		var stateCounter : HashSet[Int] = new HashSet[Int]
			stateCounter.add(0);
		
		// Step num writes a delay edge from its location L to L + 2*actCounter, then the action
		// edge to the location of step num+1. An action name ending in '!' becomes obs, any other
		// becomes ctr.
		for(num <- 1 to (actionMap.size - 1)) {
			stateCounter.add(locationMap.get(num+1).get);
			stateCounter.add(locationMap.get(num).get + (actCounter*2));
			
			testcase append ("(" + locationMap.get(num).get + ", \"obs after(" + timeMap.get(num).get + ")\", " + (locationMap.get(num).get + (actCounter*2)) + ")\n")
			
			if(actionMap.get(num).get.charAt(actionMap.get(num).get.length-1) == '!') {
				testcase append ("(" + (locationMap.get(num).get + (actCounter*2)) + ", \"obs " + actionMap.get(num).get.substring(0, actionMap.get(num).get.length) + "\", " + locationMap.get(num + 1).get + ")\n")		
			}
			else {
				testcase append ("(" + (locationMap.get(num).get + (actCounter*2)) + ", \"ctr " + actionMap.get(num).get.substring(0, actionMap.get(num).get.length) + "\", " + locationMap.get(num + 1).get + ")\n")		
			}
		}
		
		
		// The last step's action edge leads to state actionMap.size + 1, the fail state, instead
		// of a location.
		stateCounter.add(locationMap.get(actionMap.size).get + (actCounter*2));
		testcase append ("(" + locationMap.get(actionMap.size).get + ", \"obs after(" + timeMap.get(actionMap.size).get + ")\", " + (locationMap.get(actionMap.size).get + (actCounter*2)) + ")\n")
		if(actionMap.get(actionMap.size).get.charAt(actionMap.get(actionMap.size).get.length-1) == '!') {
			testcase append ("(" + (locationMap.get(actionMap.size).get + (actCounter*2)) + ", \"obs " + actionMap.get(actionMap.size).get.substring(0, actionMap.get(actionMap.size).get.length) + "\", " + (actionMap.size + 1) + ")\n")		
		}
		else {
			testcase append ("(" + (locationMap.get(actionMap.size).get + (actCounter*2)) + ", \"ctr " + actionMap.get(actionMap.size).get.substring(0, actionMap.get(actionMap.size).get.length) + "\", " + (actionMap.size + 1) + ")\n")		
		}
		
		// The header counts 2*actCounter + 1 transitions and stateCounter.size + 1 states, the +1
		// being this fail state. Example: two steps at spec locations 0 and 2 give edges
		// 0->4->2->6->3 plus the loop on 3, so des (0,5,5).
		testcase append ("(" + (actionMap.size + 1) + ", \"obs fail\", " + (actionMap.size + 1) + ")\n")
		
		
		"des (0," + ((actCounter*2)+1) + "," + (stateCounter.size + 1)  + ") \n" + testcase.toString
	 }

}
