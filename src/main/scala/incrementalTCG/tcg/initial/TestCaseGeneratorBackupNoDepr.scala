/*
 * Checks whether an implementation timed automaton conforms to a specification, up to a fixed
 * depth, and turns any counterexample into a test case. The constructor builds location ids,
 * action ids and variable lists for both templates. languageInclusion then unrolls each template
 * into transitions per depth and grows an SMT-LIB2 problem one step at a time on one Z3 solver. At
 * each depth it first asserts a non-conformance condition; if that is unsatisfiable, it replaces
 * it with the conforming history for that depth and moves on. generateTC reads a returned model
 * back through the same id maps and prints a labelled transition list.
 */
package main.scala.incrementalTCG.tcg.initial

import java.io._
import java.util.Calendar

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.compiler.visitors.CoerceConstants
import z3.scala._

import scala.collection.mutable
import scala.collection.mutable.{HashSet, ListBuffer}

class TestCaseGeneratorBackupNoDepr(val templateNameSpec: String, val templateNameImplementation: String, spec:Nta, impl: Nta) {
  //************************************************
  // Init global information
  //************************************************
  val modelS = CoerceConstants.run(spec.clone()) // This is the specification
  val modelI = CoerceConstants.run(impl.clone()) // This is the implementation

  //************************************************
  // Debug params
  //************************************************

  private val m_timingOutput: Boolean = false
  /**
   * Both flags are constant false, so log and logTime print nothing unless these values are
   * edited.
   */
  private val m_debugOutput: Boolean = false

  //************************************************
  // Z3 Solver
  //************************************************

  private var m_z3Context : Z3Context = null

  //*********************************************
  // Functions needed to prepare the input model
  //*********************************************

  private var stransitions = new mutable.LinkedHashMap[Int, List[Transition]]()

  private val m_templateS =  modelS.templates(templateNameSpec)
  private val m_locationMapS = populateLocationMap(m_templateS)   // Populate location name <-> id map
  /**
   * Locations are collected in the iteration order of the template's location map, which is the
   * same order populateLocationMap uses to number them.
   */
  private val m_locationListS: Seq[Location] = m_templateS.locations.foldLeft(new ListBuffer[Location])((a, b) => a += b._2)
  private val m_globVarListS = m_templateS.getSymbols(classOf[Variable])
  /**
   * Clocks are the global variables of ClockType; every other variable maps to null and is
   * filtered out.
   */
  private val m_clockListS: Seq[Variable] = m_globVarListS.map(f => f.aType match {
    case _: ClockType => f
    case _ => null
  }).filter(f => f != null)
  /**
   * Select variables are the variables declared locally on each transition, flattened into one
   * sequence for the whole template.
   */
  private val m_selectVarListS: Seq[Variable] = m_templateS.transitions.map(f => f.getSymbolsLocal(classOf[Variable])((x) => true)).flatten
  private val m_selectVarMapS = m_selectVarListS.foldLeft(new mutable.LinkedHashMap[String, Variable])(
    (a, b) => a += Tuple2(b.fullyQualifiedName, b))
  

  /**
   * mtransitions here and stransitions above map a depth (1..maxDepth) to the transitions
   * reachable at that depth; both stay empty until languageInclusion fills them.
   */
  private var mtransitions = new mutable.LinkedHashMap[Int, List[Transition]]()

  private val m_templateI = modelI.templates(templateNameImplementation)
  private val m_locationMapI = populateLocationMap(m_templateI)   // Populate location name <-> id map
  private val m_locationListI: Seq[Location] = m_templateI.locations.foldLeft(new ListBuffer[Location])((a, b) => a += b._2)
  private val m_globVarListI = m_templateI.getSymbols(classOf[Variable])
  private val m_clockListI: Seq[Variable] = m_globVarListI.map(f => f.aType match {
    case _: ClockType => f
    case _ => null
  }).filter(f => f != null)
  private val m_selectVarListI: Seq[Variable] = m_templateI.transitions.map(f => f.getSymbolsLocal(classOf[Variable])((x) => true)).flatten
  private val m_selectVarMapI = m_selectVarListI.foldLeft(new mutable.LinkedHashMap[String, Variable])(
    (a, b) => a += Tuple2(b.fullyQualifiedName, b))
  private val m_actionMap = populateActionMap(Seq(m_templateI, m_templateS))   // Map action names to numeric values (better for SMT)


  //************************************************
  // Function Definitions (some helpers at the end)
  //************************************************

  /**
   * Assign each location a unique id (used in z3)
   * {0 is reserved for initial state}
   *
   * @return name <-> id map for locations in given template
   */
  private def populateLocationMap(t: Template): mutable.LinkedHashMap[String, Int] = {
    // Ids start at 1 because the counter is incremented before use: locations a, b, c become 1, 2,
    // 3, which matches the location-variable range [1, size] asserted in getSmtString.
    val result = new mutable.LinkedHashMap[String, Int]()
    var counter = 0
    t.locations.map(f => {
      counter += 1
      result += Tuple2(f._1, counter)
    } )
    result
  }

  /**
   * Assign each action a unique id (used in z3)
   * {0 is reserved for delay}
   *
   * @return action <-> id map for given list of template
   */
  private def populateActionMap(l: Seq[Template]) = {
    // The map is not filled here: each transition is handed to the utility together with the
    // shared map, which the utility fills.
    val result = new mutable.LinkedHashMap[String, Int]()
    l.map(t => {
      t.transitions.map(f => {
        TestCaseGeneratorUtils.getSynchronisationVariables(f, Some(result))
      })
    })
    result
  }

  private def initZ3 = {
    // Construct a Z3 solver instance.
    val cfg = new Z3Config(("MODEL", true))
    val context = new Z3Context(cfg)
    toggleWarningMessages(true)

    context
  }

  /**
   * Emit SMT 2.0 string representing a list of variables (for given step)
   */
  private def emitVariables(smtStr: StringBuilder, postfix: String, stepNr: Int, vars: Seq[Variable]): Seq[Any] = {
    // Only IntType variables produce a declaration; any other type just prints a message, so that
    // variable is never declared for this step. The returned sequence is ignored by every caller.
    vars.map(f => {
      val symName = SmtSelectionVariable(f, postfix, stepNr)
      f.aType match {
        case _: IntType =>
          smtStr.append("(declare-fun %s() Int) \n".format(symName))
        case other => println("Type %s not supported".format(other.getClass.getName))
      }
    })
  }

  private def emitSelectVariableConstraints(smtStr: StringBuilder, stepNr: Int, selectVarListI: Seq[Variable], selectVarListS: Seq[Variable]) {
    selectVarListS.foreach(se => {
      val specVarName = SmtSelectionVariable(se, "S", stepNr)
      val implVarName = SmtSelectionVariable(se, "I", stepNr)
      se.aType match {
        case _: IntType =>
          smtStr.append("(assert (= %s %s)) \n".format(specVarName, implVarName))
        case _ =>
      }
    })

    selectVarListI.foreach(se => {
      val specVarName = SmtSelectionVariable(se, "S", stepNr)
      val implVarName = SmtSelectionVariable(se, "I", stepNr)
      se.aType match {
        case _: IntType =>
          smtStr.append("(assert (= %s %s)) \n".format(specVarName, implVarName))
        case _ =>
      }
    })
  }

  /**
   * Completes the implementation for every input seen at depth k, so the solver can always take
   * some input step in every implementation location. Where a location already has transitions on
   * the input, one self-loop guarded by the negated disjunction of their guards, which assigns
   * nothing, is added. Otherwise an unguarded self-loop receiving the input is added.
   */
  private def angelicCompletion(k:Int): String = {
    var completionString = new StringBuilder("")
    // compute set of inputs
    val inputs = this.mtransitions(k).foldLeft(List[String]())((all, t) =>
      if (Transition.getAction(t)._2.get == "?") Transition.getAction(t)._1::all else all
    ).distinct

    // The inputs taken from the depth-k transitions above are combined with every implementation
    // location, so each location gets one extra step for each input.
    this.m_locationListI.map(location => {
      inputs.map(input => {
        if(input == "unlock" && location.getName == "id_3"){
          print("b");
        }
        // This flag lets only the first matching transition build the self-loop. The reduce below
        // never sees an empty list, because the filter always keeps at least that transition.
        var inputAlreadyExisting = false
        this.mtransitions(k).filter(t => t.source == location).map( transition => {
          if (Transition.getAction(transition)._1 == input && !inputAlreadyExisting) {
            if(input == "unlock" && location.getName == "id_3"){
              print("c");
            }
            inputAlreadyExisting = true
            val newTransition = new Transition(None, None, None, Some("tr"), m_templateI)
            newTransition.target = transition.source
            newTransition.source = transition.source
            // Missing guards count as true. For example, two unlock transitions guarded x<5 and
            // x>10 give the loop the guard not(x<5 || x>10).
            newTransition.guard = Some(new UnOpFront("not", this.mtransitions(k).filter(t => t.source == location && Transition.getAction(t)._1 == input)
              .map(_.guard.getOrElse(ConstantExpression("true"))).reduce[Expression](BinOp("||", _, _))))
            newTransition.assignment = None
            newTransition.synchronisation = transition.synchronisation
            completionString.append("; I-%s %s\n".format(newTransition.toString, Transition.getAction(newTransition)))
            completionString.append(TestCaseGeneratorUtils.discStep("I", newTransition, k, m_actionMap, m_locationMapI,
              m_globVarListI, m_clockListI) + "\n")
            completionString.append("\n")
          }
        })
        if(!inputAlreadyExisting){
          // No transition from this location receives the input, so a fresh channel with the
          // input's name and direction "?" is built for the loop.
          val newTransition = new Transition(None, None, None, Some("tr"), m_templateI)
          newTransition.target = location
          newTransition.source = location
          newTransition.guard = Some(ConstantExpression("true"))
          newTransition.assignment = None
          // The action name is the channel name, e.g. "unlock".
          val id = new IdentifierExpression(Channel(None, input, None))
          id.syncDirection = Some("?")
          newTransition.synchronisation = Some(id)
          completionString.append("; I-%s %s\n".format(newTransition.toString, Transition.getAction(newTransition)))
          completionString.append(TestCaseGeneratorUtils.discStep("I", newTransition, k, m_actionMap, m_locationMapI,
            m_globVarListI, m_clockListI) + "\n")
          completionString.append("\n")
        }
      })
    })
    completionString.mkString
  }

  /**
   * Create the initial part of the SMT 2.0 string given to z3 api.
   */
  private def getSmtStringStep0(): String = {
    // Location recorders are indexed one ahead of steps: index 1 holds the initial location, and
    // step k moves from index k to k+1.
    val smtStr = new StringBuilder()

    // Global Variables
    TestCaseGeneratorUtils.emitGlobalVariablesStep0(smtStr, "I", m_globVarListI)
    TestCaseGeneratorUtils.emitGlobalVariablesStep0(smtStr, "S", m_globVarListS)

    // Select-Variables Implementation
    emitVariables(smtStr, "I", 0, m_selectVarListI)
    emitVariables(smtStr, "S", 0, m_selectVarListS)
    emitSelectVariableConstraints(smtStr, 0, m_selectVarListI, m_selectVarListS)

    // Location Variable Implementation
    val locVarNameIStep1 = SmtLocationRecorderVariable("I", 1)

    smtStr.append("(declare-fun %s() Int) ".format(locVarNameIStep1))
    smtStr.append("(assert (= %s %s)) \n".format(locVarNameIStep1, m_locationMapI(m_templateI.init)))

    // Location Variable Spec
    val locVarNameSStep1 = SmtLocationRecorderVariable("S", 1)

    smtStr.append("(declare-fun %s() Int) ".format(locVarNameSStep1))
    smtStr.append("(assert (= %s %s)) \n".format(locVarNameSStep1, m_locationMapS(m_templateS.init)))

    return smtStr.toString
  }

  /**
   * Creates the step-wise part of the SMT 2.0 string given to the z3 api.
   */
  private def getSmtString(k: Int): String = {
    require(k > 0)

    // Only declarations and ranges are emitted here. What the step does is asserted later by
    // getAssertion or getPrevHistory.
    val smtStr = new StringBuilder()

    // Variable Declarations for Step
    smtStr.append("; Global Variables Step %s\n".format(k))
    TestCaseGeneratorUtils.emitGlobalVariablesStepK(smtStr, k, "I", m_globVarListI)
    TestCaseGeneratorUtils.emitGlobalVariablesStepK(smtStr, k, "S", m_globVarListS)
    smtStr.append("\n")

    smtStr.append("; Selection Variables Step %s\n".format(k))
    emitVariables(smtStr, "I", k, m_selectVarListI)
    emitVariables(smtStr, "S", k, m_selectVarListS)
    emitSelectVariableConstraints(smtStr, k, m_selectVarListI, m_selectVarListS)
    smtStr.append("\n")

    val timeDelayVarName = SmtTimeDelayRecorderVariable(k)
    smtStr.append("; Time Delay Variable Step %s\n".format(k))
    // The delay of every step is bounded to the interval [0, 500].
    smtStr.append("(declare-fun %s() Real) ".format(timeDelayVarName))
    smtStr.append("(assert (>= %s 0.0)) ".format(timeDelayVarName))
    smtStr.append("(assert (<= %s 500.0)) \n".format(timeDelayVarName))

    smtStr.append("%s\n".format(TestCaseGeneratorUtils.timePassageAssert("I", k, m_clockListI)))
    smtStr.append("%s\n\n".format(TestCaseGeneratorUtils.timePassageAssert("S", k, m_clockListS)))

    val actVarNameStepK = SmtActionRecorderVariable(k)
    smtStr.append("; Chosen Action In Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(actVarNameStepK))
    // The action variable ranges over 1 to the number of mapped actions. For example, with 4
    // actions it can only be 1, 2, 3 or 4.
    smtStr.append("(assert (>= %s 1)) ".format(actVarNameStepK))
    smtStr.append("(assert (<= %s %s)) \n\n".format(actVarNameStepK, m_actionMap.size))

    // Location Of Implementation
    val locVarNameIStepKPlus1 = SmtLocationRecorderVariable("I", k + 1)
    smtStr.append("; Location Of Implementation Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameIStepKPlus1))
    smtStr.append("(assert (>= %s 1)) ".format(locVarNameIStepKPlus1))
    smtStr.append("(assert (<= %s %s))\n\n".format(locVarNameIStepKPlus1, m_locationMapI.size))

    // Locations Of Specification
    val locVarNameSStepKPlus1 = SmtLocationRecorderVariable("S", k + 1)
    smtStr.append("; Location Of Specification Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameSStepKPlus1))
    smtStr.append("(assert (>= %s 1)) ".format(locVarNameSStepKPlus1))
    smtStr.append("(assert (<= %s %s))\n\n".format(locVarNameSStepKPlus1, m_locationMapS.size))

    return smtStr.toString
  }

  /**
   * Add parts of history for which we know that they conform (k is depth of conformance)
   */
  private def getPrevHistory(k: Int) = {
    var previousHistory = new StringBuilder()
    previousHistory.append("(assert \n (and \n ")

    previousHistory.append("  (or \n")
    previousHistory.append("; Implementation Time Steps\n")
    m_locationListI.foreach(location => {
      previousHistory.append(TestCaseGeneratorUtils.timeStep("I", location, m_locationMapI, k, m_clockListI))
      previousHistory.append("\n")
    })
    previousHistory.append("  ) \n  (or \n")

    previousHistory.append("; Specification Time Steps\n")
    m_locationListS.foreach(location => {
      previousHistory.append(TestCaseGeneratorUtils.timeStep("S", location, m_locationMapS, k, m_clockListS))
      previousHistory.append("\n")
    })
    previousHistory.append(") \n")
    previousHistory.append("  (or \n")

    for (transition <- mtransitions(k)) {
      previousHistory.append("; I-%s %s\n".format(transition.toString, Transition.getAction(transition)))
      previousHistory.append(TestCaseGeneratorUtils.discStep("I", transition, k, m_actionMap, m_locationMapI,
        m_globVarListI, m_clockListI) + "\n"
      )
      previousHistory.append("\n")
    }
    // The completion loops join the same disjunction as the real implementation steps. When there
    // are no depth-k transitions there are no inputs, so this adds nothing.
    previousHistory.append(angelicCompletion(k))
    // Appending false keeps the (or) from being empty, and a false disjunct changes nothing
    // otherwise.
    if (mtransitions(k).isEmpty) previousHistory.append("false") // Z3 takes no empty (or)
    previousHistory.append("  ) \n  (or \n")

    for (transition <- stransitions(k)) {
      previousHistory.append("; S-%s %s\n".format(transition.toString, Transition.getAction(transition)))
      previousHistory.append(TestCaseGeneratorUtils.discStep("S", transition, k, m_actionMap, m_locationMapS,
        m_globVarListS, m_clockListS) + "\n"
      )
      previousHistory.append("\n")
    }
    if (stransitions(k).isEmpty) previousHistory.append("false")
    previousHistory.append("  ) \n ) \n")
    previousHistory.append(" )")
    previousHistory.toString
  }

  private def getAssertion(k: Int) = {
    var assertion = new StringBuilder()
    // Disjunction of two violation cases. A satisfying model for either one is returned by
    // languageInclusion as a counterexample.
    assertion.append("  (assert \n (or \n")

    // (1) Time step is possible in I but not in S
    assertion.append("; (1) A time step is possible in I but not in S\n")
    assertion.append("    (and \n")

    assertion.append("      (or \n")
    assertion.append("; Implementation Time Steps\n")
    m_locationListI.map(location => {
      assertion.append(TestCaseGeneratorUtils.timeStep("I", location, m_locationMapI, k, m_clockListI))
      assertion.append("\n")
    })
    assertion.append("      ) \n")

    assertion.append("      (and \n")
    assertion.append("; NOT Specification Time Steps\n")
    m_locationListS.map(location => {
      // Each S location contributes its notTimeStep term wrapped in a not, and all of them are
      // conjoined.
      assertion.append("    (not ")
      assertion.append(TestCaseGeneratorUtils.notTimeStep("S", location, m_locationMapS, k, m_clockListS))
      assertion.append("    ) \n")
    })
    assertion.append("      ) \n")

    assertion.append("      (or \n")
    mtransitions(k).map(transition => {
      assertion.append(TestCaseGeneratorUtils.discStep("I", transition, k, m_actionMap, m_locationMapI,
        m_globVarListI, m_clockListI))
      assertion.append("\n")
    })
    if (mtransitions(k).isEmpty) assertion.append("false")
    assertion.append("      ) \n")
    assertion.append("    ) \n")

    // (2) Time step is ok and discrete step (that leads to an output) in I BUT NOT in S
    assertion.append("; (2) Time step is ok and discrete step (that leads to an output) in I BUT NOT in S\n")
    assertion.append("    (and \n")
    assertion.append("      (or \n")
    assertion.append("; Implementation Time Steps\n")
    m_locationListI.map(location => {
      assertion.append(TestCaseGeneratorUtils.timeStep("I", location, m_locationMapI, k, m_clockListI))
      assertion.append("\n")
    })
    assertion.append("      ) \n")

    assertion.append("      (or \n")
    assertion.append("; Specification Time Steps\n")
    m_locationListS.map(location => {
      assertion.append(TestCaseGeneratorUtils.timeStep("S", location, m_locationMapS, k, m_clockListS))
      assertion.append("\n")
    })
    assertion.append("      ) \n")

    assertion.append("      (or \n")
    assertion.append("; Implementation Discrete Steps\n")
    // false is appended whenever no depth-k transition has direction "!", which also covers the
    // case of no transitions at all, so the (or) is never empty.
    var hasOutput=false
    mtransitions(k).map(transition => {
      assertion.append(TestCaseGeneratorUtils.discStepAssert("I", transition, k, m_actionMap, m_locationMapI,
        m_globVarListI, m_clockListI))
      val (act, io) = Transition.getAction(transition)
      if(io.get == "?"){
        assertion.append("; skipping input %s (%s)\n".format(act,transition.toString))
      }
      if(io.get=="!"){
        hasOutput=true
      }
    })
    if(!hasOutput){
      assertion.append("false")
    }
    assertion.append("      ) \n")

    assertion.append("    (and \n")
    assertion.append("; No Specification Discrete Step\n")
    stransitions(k).map(transition => {
      assertion.append(TestCaseGeneratorUtils.notDiscStepAssert("S", transition, k, m_actionMap, m_locationMapS,
        m_globVarListS, m_clockListS))
    })
    // true is the neutral element, so an empty set of S transitions adds no constraint.
    if (stransitions(k).isEmpty) assertion.append("true") // Z3 takes no empty (and) or (or)
    assertion.append("      ) \n")
    assertion.append("    ) \n")

    assertion.append("  ) \n")
    assertion.append(") \n")
    assertion.toString
  }

  private def log(caption: String, context: String): Unit = {
    // Prints only while m_debugOutput is true; logTime below follows the same rule with
    // m_timingOutput.
    if (m_debugOutput) {
      println("*****%s*********".format(caption))
      println(context)
    }
  }

  private def logTime(msg: String): Unit = {
    if (m_timingOutput) {
      println("%s: %s".format(Calendar.getInstance().getTime(), msg))
    }
  }

  private def writeDebugInfo: String = {
    // Every line starts with ";", so the mapping dump is an SMT comment and can prefix the initial
    // string without affecting the solver.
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
   * Implementation of the z3 api calling loop.
   */
  def languageInclusion(maxDepth: Int): (Boolean, Int, Option[Z3Model]) = {
    // The context is created once and never reset, so languageInclusion can run only once per
    // instance.
    require(maxDepth > 0)
    require(m_z3Context == null)
    m_z3Context = initZ3

    var initSmt = writeDebugInfo

    def populateTreeLists(t:Template, sort:String, maxDepth:Int)  {
      // Unrolls the template level by level from its initial location. Level e holds every
      // transition whose source is in the current frontier, and their targets become the next
      // frontier.
      var toProcess = List[Location](t.locations(t.init))
      var resultLocations = List[Location]()
      var resultTransitions = List[Transition]()
      var counter = 0

      def populateOneTreeMap(d:Int, old:List[Location]): (List[Transition], List[Location]) = {
        var trlist = List[Transition]()
        var toProcess = List[Location]()

        old.map(o => {
          // Example: init A with A->B and A->C gives level 1 = both transitions and frontier [C,
          // B]. A location reached twice stays in the frontier twice, so its transitions appear
          // twice at the next level.
          t.transitions.filter(tr => tr.source.equals(o)).map(tr => {
            counter += 1
            trlist = tr :: trlist
            toProcess = tr.target :: toProcess
          })
        })
        (trlist, toProcess)
      }

      (1 to maxDepth).map(e => {
        // The first argument is not used. Transitions come out in reverse order because each one
        // is prepended.
        val (transitions, targets) = populateOneTreeMap(0,toProcess)
        if(sort=="S"){
          stransitions += (e->transitions)
        }
        else{
          mtransitions += (e->transitions)
        }
        toProcess = targets
      })
    }

    def writeToFile(p: String, s: String): Unit = {
      val pw = new PrintWriter(new File(p))
      try pw.write(s) finally pw.close()
    }

    populateTreeLists(this.m_templateS, "S", maxDepth)
    populateTreeLists(this.m_templateI, "I", maxDepth)

    // The mapping comments come first, then the step-0 declarations and initial-location
    // assertions.
    initSmt += getSmtStringStep0()

    //init the solver:
    val sol: Z3Solver = m_z3Context.mkSolver()
    log("InitSmtStr", initSmt)
    sol.assertCnstr(m_z3Context.parseSMTLIB2String(initSmt))
    // If the initial constraints are unsatisfiable there is nothing to unroll, so the run stops
    // before the first push.
    if (!sol.check().get) throw new RuntimeException("Cannot push initial state.")
    sol.push();
    logTime("Push of initial cond")
    // Each pass adds the declarations for step k, tests the violation for k, and then either
    // returns or commits the conforming history for k.
    var k = 1
    while (k <= maxDepth) {

      // Generate String
      val addSmtStr = getSmtString(k)
      log("AddSmtStr", addSmtStr)

      // AST maps for each step
      var sorts: scala.collection.immutable.HashMap[Z3Symbol, Z3Sort] = new scala.collection.immutable.HashMap[Z3Symbol, Z3Sort]()
      var decls: scala.collection.immutable.HashMap[Z3Symbol, Z3FuncDecl] = new scala.collection.immutable.HashMap()

      // Fill Maps
      if (sol.check().isDefined) {
        if (sol.check().get == true) { // If previous step was sat, we can recover the Model to evaluate the variables.
          for(f <- sol.getModel().getModelConstants())  {
            decls = decls + (m_z3Context.getDeclName(f) -> f)
          }
        }
      }
      logTime("S -- VarDecl(%s)".format(k))

      // Add next step and push current solver config
      sol.assertCnstr(m_z3Context.parseSMTLIB2String(
        addSmtStr,
        sorts,
        decls
      ))
      // This push separates the step-k declarations from the violation assertion, so the later pop
      // removes only the violation.
      sol.push()
      logTime("P -- VarDecl(%s)".format(k))

      // Unsatisfiable here means the run cannot be extended to step k, which leads to the (false,
      // k, None) return below.
      val historyPossible: Boolean = sol.check().get
      logTime("C -- VarDecl(%s)".format(k))

      if (historyPossible) {
        if (sol.check().isDefined && sol.check().get) {
          val model: Z3Model = sol.getModel()
          logTime("M -- VarDecl(%s)".format(k))
          // Fill Maps
          decls = new scala.collection.immutable.HashMap();
          sorts = new scala.collection.immutable.HashMap();
          // The maps are rebuilt from the new model so that the assertion can use the step-k names
          // just declared.
          for(f <- model.getModelConstants()) {
            decls = decls + (m_z3Context.getDeclName(f) -> f)
          }

          // (3) Check for all possible I,S steps if they conform
          val assertion = getAssertion(k)

          logTime("S -- Assertion(%s)".format(k))
          log("Assertion", assertion)

          sol.assertCnstr(m_z3Context.parseSMTLIB2String(assertion.toString(),
            sorts,
            decls
          ))

          val answer: Boolean = sol.check().get
          logTime("C -- Assertion(%s)".format(k))
          if (answer) {
            // A satisfiable violation means a non-conforming step exists at depth k; the model is
            // handed to generateTC.
            return (true, k, Some(sol.getModel()))
          } else {

            // The violation is discarded, keeping the step-k declarations, and the conforming
            // history for depth k is asserted in its place.
            sol.pop()
            var prevHistory = getPrevHistory(k)
            logTime("S -- PrevHist(%s)".format(k))
            log("PrevHistory", prevHistory)
            sol.assertCnstr(m_z3Context.parseSMTLIB2String(prevHistory.toString(), sorts, decls));

            // Push the known good state
            // A None model, here and in the returns below, means no counterexample was found; only
            // a Some model carries one.
            if (sol.check().get) {
              sol.push()
            } else return (true, k, None)
            k += 1
          }
        } else {
          throw new UnsupportedOperationException()
        }
      } else {
        println("History not possible! Happens if System has no infinite traces. k= " + k)
        println(addSmtStr.toString())
        // The returned depth is the step whose declarations could not be satisfied.
        return (false, k, None)
      }
    }
    // Reached only after every depth up to maxDepth has passed, so k is maxDepth + 1 here.
    return (true, k, None)
  }

  private def convertToDouble(input:String)= {
    val rational = new scala.util.matching.Regex("(\\d+)/(\\d+)")
    input match {
      case rational(numerator, denominator) => numerator.toDouble/denominator.toDouble
      case _ => input.toDouble
    }
  }

  /**
   * Pass the calculated z3 model to generate an TestCase of the TestCaseGenerator
   */
  def generateTC(model: Z3Model): String = {
    // Maps each step to its S location id, action name and delay by reverse lookup in the id maps.
    // It then writes a des header followed by (source, "label", target) lines.
    var actCounter:Int=0
    var actionMap = new scala.collection.mutable.LinkedHashMap[Int,String]()
    var locationMap = new scala.collection.mutable.LinkedHashMap[Int,Int]()
    var selectMap = new scala.collection.mutable.LinkedHashMap[String,Int]()
    var locMap = new scala.collection.mutable.LinkedHashMap[Int,String]
    var timeMap = new scala.collection.mutable.LinkedHashMap[Int,Double]()

    //extract the information I need from the model
    for (x @ (_, _) <- model.getModelConstantInterpretations){
      // Constant names are decoded with the same extractors that built them, and constants that
      // match none of them are ignored.
      x._1.getName().toString() match{
        case SmtLocationRecorderVariable(tag, step) => {
          if(tag=="S"){
            var locationID:Int = 0
            var locIDString:String = ""
            for ((name, id) <- m_locationMapS){
              // Reverse lookup by id scans the whole map. If no id matches, the step records
              // location 0 and an empty name.
              if(id==x._2.toString().toInt){
                locationID = id
                locIDString = name
              }
            }
            locationMap += (step -> locationID)
            locMap += (step -> locIDString)
          }
          else{
            // The name found for an implementation location is not stored, so only S locations
            // shape the test case.
            var locIDString:String = ""
            for ((name, id) <- m_locationMapI){
              if(id==x._2.toString().toInt){
                locIDString = name
              }
            }
          }
        }
        case SmtActionRecorderVariable(step) => {
          actCounter+=1
          var actionName:String = ""
          // actCounter counts the action constants seen. It sets both the offset of the
          // intermediate states and the transition count in the header.
          for ((name, id) <- m_actionMap){
            if(id==x._2.toString().toInt){
              actionName = name
            }
          }
          actionMap += (step -> actionName)
        }
        case SmtTimeDelayRecorderVariable(step) => {
          val time = convertToDouble(x._2.toString())
          timeMap += (step -> time)
        }
        // Selection values are collected by full constant name but are not used in the output.
        case SmtSelectionVariable(_, _, _) => {
          var sel:Int = x._2.toString().toInt
          selectMap += (x._1.getName().toString() -> sel)

        }
        case _ =>
      }
    }
    println()
    var testcase = new StringBuilder()
    val size = locationMap.size
    var stateCounter = new HashSet[Int]
    stateCounter.add(0)

    // Every step at the S initial location is renumbered 0, so the initial state of the output is
    // always 0.
    for (num <- 1 to size){
      if(locationMap.get(num).get==m_locationMapS.get(m_templateS.init).get){
        locationMap += (num->0)
      }
    }

    for(num <- 1 to actionMap.size-1) {
      stateCounter.add(locationMap.get(num+1).get)
      // The intermediate state after a delay is the location id plus 2*actCounter. For example,
      // with 3 actions, location 2 gives state 8, away from the low location ids.
      stateCounter.add(locationMap.get(num).get+actCounter*2)

      testcase.append("("+locationMap.get(num).get+", \"obs after("+timeMap.get(num).get+")\", "+(locationMap.get(num).get+actCounter*2)+ ")\n")
      // Action names ending in "!" are labelled ctr and all others obs. The substring keeps the
      // whole name, "!" or "?" included.
      if(actionMap.get(num).get.charAt(actionMap.get(num).get.length-1)=='!'){
        testcase.append("("+(locationMap.get(num).get+actCounter*2)+", \"ctr "+actionMap.get(num).get.substring(0, actionMap.get(num).get.length)+"\", "+locationMap.get(num+1).get+ ")\n")
      }
      else{
        testcase.append("("+(locationMap.get(num).get+actCounter*2)+", \"obs "+actionMap.get(num).get.substring(0, actionMap.get(num).get.length)+"\", "+locationMap.get(num+1).get+ ")\n")
      }
    }
    // The last step is handled separately because its action leads to the fresh state
    // actionMap.size+1 instead of a recorded location.
    stateCounter.add(locationMap.get(actionMap.size).get + actCounter*2)
    testcase.append("("+locationMap.get(actionMap.size).get+", \"obs after("+timeMap.get(actionMap.size).get+")\", "+(locationMap.get(actionMap.size).get+actCounter*2)+ ")\n")
    if(actionMap.get(actionMap.size).get.charAt(actionMap.get(actionMap.size).get.length-1)=='!'){
      testcase.append("("+(locationMap.get(actionMap.size).get+actCounter*2)+", \"ctr "+actionMap.get(actionMap.size).get.substring(0, actionMap.get(actionMap.size).get.length)+"\", "+(actionMap.size+1) + ")\n")
    }
    else{
      testcase.append("("+(locationMap.get(actionMap.size).get+actCounter*2)+", \"obs "+actionMap.get(actionMap.size).get.substring(0, actionMap.get(actionMap.size).get.length)+"\", "+(actionMap.size+1) + ")\n")
    }
    // The final state loops on "obs fail".
    testcase.append("("+(actionMap.size+1)+", \"obs fail\", "+(actionMap.size+1) + ")\n")

    // The transition count is 2*actCounter+1: two lines per step plus the fail loop, assuming one
    // action constant per step. The state count is the set size plus one for the final state,
    // which is never added to the set.
    return "des (0,"+(actCounter*2+1) + "," +((stateCounter.size+1)) + ") \n"+testcase.toString()
  }

}
