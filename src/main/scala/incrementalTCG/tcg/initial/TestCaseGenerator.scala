/*
 * Checks, with the Z3 SMT solver, whether a timed implementation automaton shows behaviour its
 * specification automaton lacks within a bounded number of steps, and turns such a counterexample
 * into a test case. The constructor indexes the locations, clocks, selection variables and
 * synchronisation actions of both templates. languageInclusion writes SMT-LIB2 text for step 0 and
 * for each step up to maxDepth, joining per-step histories with a violation assertion, and asks
 * the solver for a model. generateTC takes that model, reads back the recorded locations, actions
 * and delays, and emits a labelled transition system as text.
 */
package main.scala.incrementalTCG.tcg.initial

import java.io._
import java.util.Calendar

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.compiler.visitors.CoerceConstants
import z3.scala._

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.matching.Regex

/**
 * The spec and impl networks are only read to build modelS and modelI; templateNameSpec and
 * templateNameImplementation pick the single template of each network that the whole check works
 * on.
 */
class TestCaseGenerator(val templateNameSpec: String,
                        val templateNameImplementation: String,
                        spec: Nta,
                        impl: Nta)
{
  // Models and templates
  val modelS = CoerceConstants.run(spec.clone())
  /**
   * CoerceConstants runs on clones of the two networks, and every later table is built from these
   * results rather than from spec and impl.
   */
  val modelI = CoerceConstants.run(impl.clone())

  // Output information
  private val m_timingOutput = false
  /**
   * Both flags are constant false, so log and logTime print nothing unless they are changed here.
   */
  private val m_debugOutput = false

  // Var
  private var m_z3Context : Z3Context = null

  // Transitions of S reachable at each depth, first depth is 1
  private var stransitions = new mutable.LinkedHashMap[Int, List[Transition]]()

  private val m_templateS = modelS.templates(templateNameSpec)
  /**
   * Name-to-index table for S locations, numbered from 1 in the template's location iteration
   * order; these indices are the values the S location recorder variables may take.
   */
  private val m_locationMapS = populateLocationMap(m_templateS)
  /**
   * The same locations without names, in the same order, used where one time-step formula is
   * emitted per location.
   */
  private val m_locationListS: Seq[Location] = m_templateS.locations.foldLeft(new ListBuffer[Location]())((a, b) => a += b._2)
  private val m_globVarListS = m_templateS.getSymbols(classOf[Variable])
  /**
   * Keeps only the symbols whose type is a ClockType; the map yields null for all other symbols,
   * and the filter drops those nulls.
   */
  private val m_clockListS: Seq[Variable] = m_globVarListS.map(f => if (f.aType.isInstanceOf[ClockType]) f else null).filter(f => f != null)
  /**
   * Collects the local variables of every transition, because the filter accepts all, flattened
   * into one sequence; a name declared on two transitions therefore appears twice.
   */
  private val m_selectVarListS: Seq[Variable] = m_templateS.transitions.map(f => f.getSymbolsLocal(classOf[Variable])(_ => true)).flatten
  /**
   * Keyed by fully qualified name; a later variable with the same name replaces the value, but the
   * entry keeps its first position.
   */
  private val m_selectVarMapS = m_selectVarListS.foldLeft(new mutable.LinkedHashMap[String, Variable]())((a, b) => a += (b.fullyQualifiedName -> b))

  // Transitions of I reachable at each depth, first depth is 1
  private var mtransitions = new mutable.LinkedHashMap[Int, List[Transition]]()

  private val m_templateI = modelI.templates(templateNameImplementation)
  private val m_locationMapI = populateLocationMap(m_templateI)
  private val m_locationListI: Seq[Location] = m_templateI.locations.foldLeft(new ListBuffer[Location]())((a, b) => a += b._2)
  private val m_globVarListI = m_templateI.getSymbols(classOf[Variable])
  private val m_clockListI: Seq[Variable] = m_globVarListI.map(f => if (f.aType.isInstanceOf[ClockType]) f else null).filter(f => f != null)
  private val m_selectVarListI: Seq[Variable] = m_templateI.transitions.map(f => f.getSymbolsLocal(classOf[Variable])(_ => true)).flatten
  private val m_selectVarMapI = m_selectVarListI.foldLeft(new mutable.LinkedHashMap[String, Variable]())((a, b) => a += (b.fullyQualifiedName -> b))

  private val m_actionMap = populateActionMap(Seq(m_templateI, m_templateS))

  /**
   * Numbers locations 1, 2, 3 … in iteration order, so locations a, b, c become a→1, b→2, c→3.
   * Index 0 stays free, and generateTC later gives it to the initial specification state.
   */
  private def populateLocationMap(t : Template) = {
    val result = new mutable.LinkedHashMap[String, Int]
    var counter = 0
    for(f <- t.locations) {
      counter += 1
      result += (f._1 -> counter)
    }
    result
  }

   // Each transition is passed to TestCaseGeneratorUtils.getSynchronisationVariables with the
   // single result map, so entries accumulate across all transitions of all given templates in
   // order; the values returned by the maps are discarded.
   private def populateActionMap(l : Seq[Template]) = {
     def addTransitionActions(result : mutable.LinkedHashMap[String, Int])(t :  Transition) = {
       TestCaseGeneratorUtils.getSynchronisationVariables(t, Some(result))
     }

     def addTemplateActions(result : mutable.LinkedHashMap[String, Int])(t : Template) = {
         t.transitions.map(addTransitionActions(result))
     }

    val result = new mutable.LinkedHashMap[String, Int]()

    l.map(addTemplateActions(result))

    result
  }

  /**
   * MODEL is set to true so that, after a satisfiable check, the solver can return the model that
   * languageInclusion hands back.
   */
  private def initZ3 = {
    val cfg = new Z3Config("MODEL" -> true)
    val context = new Z3Context(cfg)
    toggleWarningMessages(true)
    context
  }

  /**
   * Declares one Int constant per variable, named by SmtSelectionVariable from the variable, the
   * postfix ("I" or "S") and the step; a variable of any other type is reported on stdout and gets
   * no declaration.
   */
  private def emitVariables(smtStr : StringBuilder, postfix : String, stepNr : Int, vars : Seq[Variable]) = {
    vars.map(f => {
      val symName = SmtSelectionVariable(f, postfix, stepNr)
      f.aType match {
        case _: IntType =>
          smtStr.append("(declare-fun %s() Int) \n".format(symName))
        case _ =>
          println("Type %s not supported".format((f.aType.getClass.getName)))
      }
    })
  }

  /**
   * For every selection variable of S and then of I, asserts that its "S" and "I" copies at stepNr
   * are equal, so both automata select the same value; non-Int variables get no constraint.
   */
  private def emitSelectVariableConstraints(smtStr: StringBuilder, stepNr: Int, selectVarListI : Seq[Variable], selectVarListS : Seq[Variable]): Unit = {
    // Selection variables of S and I must take the same value
    for(se <- selectVarListS) {
      val specVarName = SmtSelectionVariable(se, "S", stepNr)
      val implVarName = SmtSelectionVariable(se, "I", stepNr)
      se.aType match {
        case _: IntType =>
          smtStr.append("(assert (= %s %s)) \n".format(specVarName, implVarName))
        case _ =>
      }
    }
    for(se <- selectVarListI) {
      val specVarName = SmtSelectionVariable(se, "S", stepNr)
      val implVarName = SmtSelectionVariable(se, "I", stepNr)
      se.aType match {
        case _: IntType =>
          smtStr.append("(assert (= %s %s)) \n".format(specVarName, implVarName))
        case _ =>
      }
    }
  }

  private def angelicCompletion(k: Int) = {
    var completionString : StringBuilder = new StringBuilder("")
    // Search for inputs
    val inputs = m_templateI.transitions.foldLeft(List[String]()) {
      (all: List[String], t: Transition) => {
        if (Transition.getAction(t)._2.get.equals("?"))
          Transition.getAction(t)._1 :: all
        else
          all
      }
    }.distinct

    m_locationListI.map(
      (location: Location) =>
        inputs.map((input: String) => {
          if (input.equals("unlock") && location.getName.equals("id_3")) { print("b") }
          var inputAlreadyExisting = false
          // inputAlreadyExisting lets only the first matching transition produce a loop, so a
          // location gets at most one completion loop per input, however many transitions carry
          // it.
          m_templateI.transitions.filter(_.source.equals(location)).map((transition: Transition) => {
            if (Transition.getAction(transition)._1.equals(input) && !inputAlreadyExisting) {
              if (input.equals("unlock") && location.getName.equals("id_3")) print("c")
              // Enable transition if no guard of the input's transitions here is satisfied
              inputAlreadyExisting = true
              val newTransition = new Transition(None, None, None, Some("tr"), m_templateI)
              // The target is set to the source and nothing is assigned, so the state stays
              // unchanged.
              newTransition.target = transition.source
              newTransition.source = transition.source
              // The guard negates the disjunction of all guards of this input at this location,
              // and a missing guard counts as true. With guards x<3 and y==1 the loop fires only
              // when not (x<3 || y==1). If one such transition is unguarded, the guard is
              // not(true). reduce always gets a non-empty list here because at least one
              // transition matched.
              newTransition.guard = Some(new UnOpFront("not", m_templateI.transitions.filter(t => t.source.equals(location) && Transition.getAction(t)._1.equals(input))
                .map(_.guard.getOrElse(ConstantExpression("true"))).reduce[Expression](BinOp("||", _, _))))
              newTransition.assignment = None
              // Reuses the matched transition's synchronisation, so the loop carries the same
              // channel and direction.
              newTransition.synchronisation = transition.synchronisation
              completionString.append("; I-%s %s\n".format(newTransition.toString, Transition.getAction(newTransition)))
              completionString.append(TestCaseGeneratorUtils.discStep("I", newTransition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI) + "\n")
              completionString.append("\n")
            }
          })
          // No transition at this location takes the input, so the loop is always enabled and
          // synchronises on a new channel identifier named after the input, with direction "?".
          if (!inputAlreadyExisting) {
            // Add self loop
            val newTransition = new Transition(None, None, None, Some("tr"), m_templateI)
            newTransition.target = location
            newTransition.source = location
            newTransition.guard = Some(ConstantExpression("true"))
            newTransition.assignment = None
            // The action name is the channel name, e.g. "unlock".
            val id = new IdentifierExpression(Channel.apply(None, input, None))
            id.syncDirection = Some("?")
            newTransition.synchronisation = Some(id)

            completionString.append("; I-%s %s\n".format(newTransition.toString, Transition.getAction(newTransition)))
            completionString.append(TestCaseGeneratorUtils.discStep("I", newTransition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI) + "\n")
            completionString.append("\n")
          }
        })
    )
    completionString.mkString
  }

  private def getSmtStringStep0() = {
    val smtStr = new StringBuilder()

    // Declare global variables in I in step 0
    TestCaseGeneratorUtils.emitGlobalVariablesStep0(smtStr, "I", m_globVarListI)
    // Declare global variables in S in step 0
    TestCaseGeneratorUtils.emitGlobalVariablesStep0(smtStr, "S", m_globVarListS)

    // Declare Select Variables
    emitVariables(smtStr, "I", 0, m_selectVarListI)
    emitVariables(smtStr, "S", 0, m_selectVarListS)
    emitSelectVariableConstraints(smtStr, 0, m_selectVarListI, m_selectVarListS)

    // Declare recorder variable (locations) I
    val locVarNameIStep1 = SmtLocationRecorderVariable("I", 1)
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameIStep1))
    // Constraints for recorder variables
    // Constraint that describes that we are in the initial location in the first step
    smtStr.append("(assert (= %s %s)) \n".format(locVarNameIStep1, m_locationMapI(m_templateI.init)))

    // Declare recorder variable (locations) S
    val locVarNameSStep1 = SmtLocationRecorderVariable("S", 1)
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameSStep1))
    // Constraints for recorder variables
    // Constraint that describes that we are in the initial location in the first step
    smtStr.append("(assert (= %s %s)) \n".format(locVarNameSStep1, m_locationMapS(m_templateS.init)))

    smtStr.toString
  }

  /**
   * Builds the declarations and range constraints for step k, which must be at least 1. They cover
   * both automata's step-k globals and selection variables, a Real delay, the clock-passage
   * asserts, the chosen action, and the two location recorders numbered k+1 that hold the
   * locations after step k.
   */
  private def getSmtString(k : Int) = {
    require(k > 0)
    val smtStr = new StringBuilder()

    // Declare needed global variables in step k
    smtStr.append("; Global Variables Step %s\n".format(k))
    TestCaseGeneratorUtils.emitGlobalVariablesStepK(smtStr, k, "I", m_globVarListI)
    TestCaseGeneratorUtils.emitGlobalVariablesStepK(smtStr, k, "S", m_globVarListS)
    smtStr.append("\n")

    // Declare Select Variables
    smtStr.append("; Selection Variables Step %s\n".format(k))
    emitVariables(smtStr, "I", k, m_selectVarListI)
    emitVariables(smtStr, "S", k, m_selectVarListS)
    emitSelectVariableConstraints(smtStr, k, m_selectVarListI, m_selectVarListS)
    smtStr.append("\n")

    // Declare Time Delay Variable
    val timeDelayVarName = SmtTimeDelayRecorderVariable(k)
    smtStr.append("; Time Delay Variable Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Real) ".format(timeDelayVarName))
    // Constraints for Time Delay Variable
    // Constraint that describes that only positive time delays can be taken and should not be larger 500
    smtStr.append("(assert (>= %s 0.0)) ".format(timeDelayVarName))
    // The delay lies in 0.0 to 500.0 inclusive, so every delay generateTC reads back is in that
    // range.
    smtStr.append("(assert (<= %s 500.0)) \n".format(timeDelayVarName))
    // Time passage constraints for the clocks of I and S
    smtStr.append("%s\n".format(TestCaseGeneratorUtils.timePassageAssert("I", k, m_clockListI)))
    smtStr.append("%s\n\n".format(TestCaseGeneratorUtils.timePassageAssert("S", k, m_clockListS)))

    // Declare Recorder Variable (Actions)
    val actVarNameStepK = SmtActionRecorderVariable(k)
    smtStr.append("; Chosen Action In Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(actVarNameStepK))
    // Constraints for recorder variables
    // The chosen action must be one of the known actions
    smtStr.append("(assert (>= %s 1)) ".format(actVarNameStepK))
    // The action recorder ranges from 1 to the number of known actions; with 4 actions it may be
    // 1, 2, 3 or 4.
    smtStr.append("(assert (<= %s %s)) \n\n".format(actVarNameStepK, m_actionMap.size))

    // Declare recorder variable (locations) I
    // Constraints for recorder variables
    val locVarNameIStepKPlus1 = SmtLocationRecorderVariable("I", k + 1)
    smtStr.append("; Location Of Implementation Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameIStepKPlus1))
    smtStr.append("(assert (>= %s 1)) ".format(locVarNameIStepKPlus1))
    // Each location recorder is limited to the populateLocationMap indices, from 1 to the number
    // of locations.
    smtStr.append("(assert (<= %s %s))\n\n".format(locVarNameIStepKPlus1, m_locationMapI.size))

    // Declare recorder variable (locations) S
    val locVarNameSStepKPlus1 = SmtLocationRecorderVariable("S", k + 1)
    smtStr.append("; Location Of Specification Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameSStepKPlus1))
    smtStr.append("(assert (>= %s 1)) ".format(locVarNameSStepKPlus1))
    smtStr.append("(assert (<= %s %s))\n\n".format(locVarNameSStepKPlus1, m_locationMapS.size))

    smtStr.toString
  }

  private def getPrevHistory(k: Int) = {
    // History is as follows: Always time step then discrete step (if possible)
    var previousHistory : StringBuilder = new StringBuilder()
      previousHistory.append("\n (and \n ")

      // Time step in I
      previousHistory.append("  (or \n")
      previousHistory.append("; Implementation Time Steps\n")
      for (location <- m_locationListI) {
        previousHistory.append(TestCaseGeneratorUtils.timeStep("I", location, m_locationMapI, k, m_clockListI))
        previousHistory.append("\n")
      }
      previousHistory.append("  ) \n  (or \n")

      // Time step in S
      previousHistory.append("; Specification Time Steps\n")
      for (location <- m_locationListS) {
        previousHistory.append(TestCaseGeneratorUtils.timeStep("S", location, m_locationMapS, k, m_clockListS))
        previousHistory.append("\n")
      }
      previousHistory.append(") \n")

      // Discrete step in I
      previousHistory.append("  (or \n")
      for (transition <- m_templateI.transitions) {
        previousHistory.append("; I-%s %s\n".format(transition.toString, Transition.getAction(transition)))
        previousHistory.append(TestCaseGeneratorUtils.discStep("I", transition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI) + "\n")
        previousHistory.append("\n")
      }

      // Angelic completion
      previousHistory.append(angelicCompletion(k))

      previousHistory.append("  ) \n  (or \n")

      // Discrete step in S
      for (transition <- stransitions(k)) {
        previousHistory.append("; S-%s %s\n".format(transition.toString, Transition.getAction(transition)))
        previousHistory.append(TestCaseGeneratorUtils.discStep("S", transition, k, m_actionMap, m_locationMapS, m_globVarListS, m_clockListS) + "\n")
        previousHistory.append("\n")
      }
      // With no reachable S transition at depth k this disjunction is false, so no history passes
      // through that depth.
      if (stransitions(k).isEmpty) previousHistory.append("false") // Z3 takes no empty (or)

      previousHistory.append("  ) \n ) \n")

    previousHistory.toString
  }

  private def getAssertion(k: Int) = {
    var assertion : StringBuilder = new StringBuilder()
    assertion.append(" \n (or \n")
    assertion.append("; (1) A time step is possible in I but not in S\n")
    assertion.append("    (and \n")
    assertion.append("      (or \n")
    assertion.append("; Implementation Time Steps\n")
    for (location <- m_locationListI) {
      assertion.append(TestCaseGeneratorUtils.timeStep("I", location, m_locationMapI, k, m_clockListI))
      assertion.append("\n")
    }
    assertion.append("      ) \n")
    assertion.append("      (and \n")
    assertion.append("; NOT Specification Time Steps\n")
    for (location <- m_locationListS) {
      assertion.append("    (not ")
      // Each S location's notTimeStep formula is wrapped in not, and all of these are conjoined.
      assertion.append(TestCaseGeneratorUtils.notTimeStep("S", location, m_locationMapS, k, m_clockListS))
      assertion.append("    ) \n")
    }
    assertion.append("      ) \n")
    assertion.append("      (or \n")
    for (transition <- m_templateI.transitions) {
      assertion.append(TestCaseGeneratorUtils.discStep("I", transition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI))
      assertion.append("\n")
    }
    assertion.append("      ) \n")
    assertion.append("    ) \n")
    assertion.append("; (2) Time step is ok and discrete step (that leads to an output) in I BUT NOT in S\n")
    assertion.append("    (and \n")
    assertion.append("      (or \n")
    assertion.append("; Implementation Time Steps\n")
    for (location <- m_locationListI) {
      assertion.append(TestCaseGeneratorUtils.timeStep("I", location, m_locationMapI, k, m_clockListI))
      assertion.append("\n")
    }
    assertion.append("      ) \n")
    assertion.append("      (or \n")
    assertion.append("; Specification Time Steps\n")
    for (location <- m_locationListS) {
      assertion.append(TestCaseGeneratorUtils.timeStep("S", location, m_locationMapS, k, m_clockListS))
      assertion.append("\n")
    }
    assertion.append("      ) \n")
    assertion.append("      (or \n")
    assertion.append("; Implementation Discrete Steps\n")
    var hasOutput = false
    for (transition <- m_templateI.transitions) {
      assertion.append(TestCaseGeneratorUtils.discStepAssert("I", transition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI))
      val (act, io) = Transition.getAction(transition)
      if(io.get == "?") {
        assertion.append("; skipping input %s (%s)\n".format(act, transition.toString))
      }
      if(io.get == "!")
        hasOutput = true
    }
    // Without any output transition in I the disjunction is empty
    if(!hasOutput)
      assertion.append("false")
    assertion.append("      ) \n")
    assertion.append("    (and \n")
    assertion.append("; No Specification Discrete Step\n")
    for (transition <- stransitions(k)) {
      assertion.append(TestCaseGeneratorUtils.notDiscStepAssert("S", transition, k, m_actionMap, m_locationMapS, m_globVarListS, m_clockListS))
    }
    if (stransitions(k).isEmpty) assertion.append("true") // Z3 takes no empty (and)
    assertion.append("      ) \n")
    assertion.append("    ) \n")
    assertion.append("  ) \n")

    assertion.toString
  }

  /**
   * Prints the caption and the text only while m_debugOutput is set.
   */
  private def log(caption : String, context : String): Unit = {
    if(m_debugOutput) {
      println("*****%s*********".format(caption))
      println(context)
    }
  }

  /**
   * Prefixes the message with the current time from Calendar and prints only while m_timingOutput
   * is set.
   */
  private def logTime(msg : String): Unit = {
    if(m_timingOutput)
      println("%s: %s".format(Calendar.getInstance().getTime, msg))
  }

  /**
   * Lists the action and location tables as SMT comment lines starting with ';'. The text can lead
   * the SMT input without changing the formula, and it shows which integer stands for which name.
   */
  private def writeDebugInfo = {
    var msg = new StringBuilder()
    msg.append("; Event Mapping\n")
    m_actionMap.map(f => msg.append(";\t%s == %s\n".format(f._1, f._2)))
    msg.append("\n")
    msg.append("; Location Mapping I\n")
    m_locationMapI.map(f => msg.append(";\t%s == %s\n".format(f._1, f._2)))
    msg.append("\n")
    msg.append("; Location Mapping S\n")
    m_locationMapS.map(f => msg.append(";\t%s == %s\n".format(f._1, f._2)))
    msg.append("\n")
    msg.toString()
  }

  /**
   * Runs the bounded check for up to maxDepth steps, which must be positive. The first element of
   * the result is true in both branches, the second is maxDepth+1 (the loop counter after the
   * loop), and the third holds the model when the final formula is satisfiable. A second call on
   * the same instance fails the require, because the context is set here.
   */
  def languageInclusion(maxDepth: Int) = {
    require(maxDepth>0)

    // Initiate Z3 Solver instance
    require(m_z3Context == null)
    m_z3Context = initZ3
    val solver = m_z3Context
    println("k")

    // Initial SMT formula with declarations, variables and asserts added as strings
    var initSmt = writeDebugInfo

    // Populates look ahead lists. First to access is 1
    def populateTreeLists(t: Template, sort: String): Unit = {
      // Counts all transitions generated
      var counter = 0

      // Populates one specific map at depth d with locations from old
      def populateOneTreeMap(d: Int, old: List[Location]): Tuple2[List[Transition], List[Location]] = {
        var trlist: List[Transition] = List()
        var nextToProcess: List[Location] = List()

        for (o <- old) {
          for (tr <- t.transitions.filter(tr => tr.source.equals(o))) {
            counter += 1
            trlist = tr :: trlist
            nextToProcess = tr.target :: nextToProcess
          }
        }
        (trlist, nextToProcess)
      }

      // The frontier starts at the initial location. At depth e the transitions leaving frontier
      // locations are recorded, and their targets form the next frontier, duplicates kept. Init A
      // with A→B and A→C gives depth 1 = [A→C, A→B] and frontier [C, B]; depth 2 holds the
      // transitions leaving C and B. A frontier without outgoing transitions leaves every later
      // depth empty.
      var toProcess = List(t.locations(t.init))
      var resultLocations = List[Location]()
      var resultTransitions = List[Transition]()

      // First to access is 1!
      for (e <- 1 to maxDepth) {
        // The transitions go into stransitions for sort "S" and into mtransitions otherwise, keyed
        // by depth e.
        val (transitions, targets) = populateOneTreeMap(0, toProcess)
        if (sort.equals("S"))
          stransitions += (e -> transitions)
        else
          mtransitions += (e -> transitions)
        toProcess = targets
      }
    }

    // initialize lists containing possible transitions
    populateTreeLists(m_templateS, "S")
    populateTreeLists(m_templateI, "I")

    // add initial definitions to solver
    initSmt += getSmtStringStep0()
    log("InitSmtStr", initSmt)
    // The step-0 text is parsed and asserted on its own first; if it is unsatisfiable, the
    // RuntimeException below ends the check.
    solver.assertCnstr(m_z3Context.parseSMTLIB2String(initSmt))

    // check if satisfiable
    var result = solver.check()

    // Ensure succesful initialization
    if (!result.get) {
      throw new RuntimeException("Cannot push initial state.")
    }

    solver.push()
    logTime("Push of initial cond")
    println("t")

    // Strings with declarations, variables and asserts added incrementally as strings
    var addSmtStr = new StringBuilder()
    var prevHistory = new StringBuilder();
    var composed = new StringBuilder();

    // Open the conjunction of the histories and the disjunction of the assertions
    prevHistory.append("(and true ")
    // prevHistory stays an open "(and true" that grows by one history per step, and composed is an
    // open or that collects one disjunct per step.
    composed.append("(or ")

    var stepK = 1
    while (stepK <= maxDepth) {
      // add string for new step
      addSmtStr.append(getSmtString(stepK))

      // The disjunct for step k conjoins the histories of steps 1..k-1 with the violation at k;
      // the ") " closes the still-open "(and true …" copy. For k = 1 it reads (and (and true )
      // A1), and for k = 2 (and (and true H1 ) A2). The history of k is appended only after this
      // line, so no disjunct contains its own step's history.
      composed.append("(and " + prevHistory.mkString + ") " + getAssertion(stepK) + ") ")
      prevHistory.append(getPrevHistory(stepK) + " ")

      stepK += 1
    }

    // Close the brackets
    composed.append(")")
    prevHistory.append(")")

    println("v")

    // add formulas to solver
    solver.assertCnstr(m_z3Context.parseSMTLIB2String(initSmt + addSmtStr.mkString + " (assert " + composed + " )"))
    // The final input repeats initSmt, then all step declarations and one assert over composed;
    // sat means some depth up to maxDepth reaches a violation.
    result = solver.check()

    // If SAT, return the model
    if (result.get) {
      println("b")
      // return tuple
      (true, stepK, Some(solver.checkAndGetModel()._2))
    } else {
      println("a")
      (true, stepK, None)
    }
  }

  // Parses a rational "p/q" or a plain number
  private def convertToDouble(input: String): Double = {
    val rational = new Regex("(\\d+)/(\\d+)")
    input match {
      case rational(numerator, denominator) => numerator.toDouble / denominator.toDouble
      case _ => input.toDouble
    }
  }

  /**
   * Turns a model into a test-case automaton in text form. S locations, actions and delays are
   * gathered per step. Step k then yields two edges: location k to an intermediate state, labelled
   * "obs after(delay)", and that state to location k+1, labelled obs or ctr with the action name.
   * The last step leads to a final state with an "obs fail" loop. A header with start state, edge
   * count and state count comes first.
   */
  def generateTC(model: Z3Model): String = {
    // Writes s to path p and closes the writer in finally, even when the write fails.
    def writeToFile(p: String, s: String): Unit = {
      val pw = new PrintWriter(new File(p))
      try pw.write(s) finally pw.close()
    }

    var actCounter = 0
    var actionMap = new mutable.LinkedHashMap[Int, String]()
    var locationMap = new mutable.LinkedHashMap[Int, Int]()
    var selectMap = new mutable.LinkedHashMap[String, Int]()
    var locMap = new mutable.LinkedHashMap[Int, String]()
    var timeMap = new mutable.LinkedHashMap[Int, Double]()

    // Collect the recorded locations, actions, time delays and selections from the model
    for ((decl, value) <- model.getModelConstantInterpretations) {
      // Constant names are matched with the SmtLocationRecorderVariable,
      // SmtActionRecorderVariable, SmtTimeDelayRecorderVariable and SmtSelectionVariable
      // extractors, which also build those names in the SMT text; unmatched constants are ignored.
      decl.getName.toString match {
        // For S, the index is mapped back by scanning m_locationMapS; an index that isn't found
        // leaves location 0 and an empty name.
        case SmtLocationRecorderVariable(sort, step) =>
          if (sort == "S") {
            var locationID = 0
            var locIDString = ""
            for ((name, id) <- m_locationMapS) {
              if (id == value.toString.toInt) {
                locationID = id
                locIDString = name
              }
            }
            locationMap += (step -> locationID)
            locMap += (step -> locIDString)
          } else {
            var locIDString = ""
            for ((name, id) <- m_locationMapI) {
              if (id == value.toString.toInt)
                locIDString = name
            }
          }
        case SmtActionRecorderVariable(step) =>
          // actCounter counts the action recorders in the model, one per step, and later sets the
          // offset of the intermediate states.
          actCounter += 1
          var actionName = ""
          for ((name, id) <- m_actionMap) {
            if (id == value.toString.toInt)
              actionName = name
          }
          actionMap += (step -> actionName)
        case SmtTimeDelayRecorderVariable(step) =>
          // Real values may arrive as fractions, so they go through convertToDouble.
          val time = convertToDouble(value.toString)
          timeMap += (step -> time)
        case SmtSelectionVariable(_, _, _) =>
          val sel = value.toString.toInt
          selectMap += (decl.getName.toString -> sel)
        case _ =>
      }
    }
    println()

    var testcase = new StringBuilder()

    // The initial location of S becomes state 0
    for (num <- 1 to locationMap.size) {
      // Each step whose S location is the initial one is renumbered 0, making 0 the start state.
      // Steps must run contiguously from 1, or get(num).get throws.
      if (locationMap.get(num).get == m_locationMapS.get(m_templateS.init).get)
        locationMap += (num -> 0)
    }

    var stateCounter = new mutable.HashSet[Int]()
    stateCounter.add(0)

    for (num <- 1 to actionMap.size - 1) {
      // The intermediate state of step num is its location plus actCounter * 2; with actCounter 3
      // and location 2 it is 8. stateCounter collects the next location and the intermediate state
      // for the header's state count.
      stateCounter.add(locationMap.get(num + 1).get)
      stateCounter.add(locationMap.get(num).get + actCounter * 2)
      println(actionMap)
      testcase.append("(" + locationMap.get(num).get + ", \"obs after(" + timeMap.get(num).get + ")\", " + (locationMap.get(num).get + actCounter * 2) + ")\n")
      // An action name whose last character is '!' gives an obs edge, any other a ctr edge;
      // substring(0, length) keeps the whole name.
      if (actionMap.get(num).get.charAt(actionMap.get(num).get.length - 1) == '!')
        testcase.append("(" + (locationMap.get(num).get + actCounter * 2) + ", \"obs " + actionMap.get(num).get.substring(0, actionMap.get(num).get.length) + "\", " + locationMap.get(num + 1).get + ")\n")
      else
        testcase.append("(" + (locationMap.get(num).get + actCounter * 2) + ", \"ctr " + actionMap.get(num).get.substring(0, actionMap.get(num).get.length) + "\", " + locationMap.get(num + 1).get + ")\n")
    }

    // Last step leads to the final state
    stateCounter.add(locationMap.get(actionMap.size).get + actCounter * 2)
    // The last step's second edge goes to state actionMap.size + 1, the final state, instead of to
    // a location.
    testcase.append("(" + locationMap.get(actionMap.size).get + ", \"obs after(" + timeMap.get(actionMap.size).get + ")\", " + (locationMap.get(actionMap.size).get + actCounter * 2) + ")\n")
    if (actionMap.get(actionMap.size).get.charAt(actionMap.get(actionMap.size).get.length - 1) == '!')
      testcase.append("(" + (locationMap.get(actionMap.size).get + actCounter * 2) + ", \"obs " + actionMap.get(actionMap.size).get.substring(0, actionMap.get(actionMap.size).get.length) + "\", " + (actionMap.size + 1) + ")\n")
    else
      testcase.append("(" + (locationMap.get(actionMap.size).get + actCounter * 2) + ", \"ctr " + actionMap.get(actionMap.size).get.substring(0, actionMap.get(actionMap.size).get.length) + "\", " + (actionMap.size + 1) + ")\n")
    // The final state loops on "obs fail". The header gives start 0, actCounter*2+1 edges (two per
    // action plus the fail loop, so 3 actions give 7) and stateCounter.size+1 states, the +1 being
    // the final state.
    testcase.append("(" + (actionMap.size + 1) + ", \"obs fail\", " + (actionMap.size + 1) + ")\n")

    "des (0," + (actCounter * 2 + 1) + "," + (stateCounter.size + 1) + ") \n" + testcase.toString
  }

}
