package main.scala.incrementalTCG.tcg.initial

import main.scala.incrementalTCG.ast._
import z3.scala._
import scala.collection.mutable.{ListBuffer, LinkedHashMap, HashSet}
import scala.collection.immutable.HashMap
import java.io.{FileNotFoundException, File, PrintWriter}
import main.scala.incrementalTCG.compiler.visitors.CoerceConstants
import java.util.Calendar
import scala.collection.mutable
import scala.util.matching.Regex

/**
 * TestCaseGenerator generates test cases for conformance testing.
 * @param templateNameSpec The name of the specification template.
 * @param templateNameImplementation The name of the implementation template
 * @param spec The network that contains the specification template.
 * @param impl The network that contains the implementation template
 */
class TestCaseGeneratorBackup(val templateNameSpec: String, val templateNameImplementation: String, spec:Nta, impl:Nta) {
  /** Clone models */
  val modelS = CoerceConstants.run(spec.clone())
  val modelI = CoerceConstants.run(impl.clone())

  /** Switches for timing and debug output */
  private val m_timingOutput = false
  private val m_debugOutput = false

  /** The z3 context */
  private var m_z3Context: Z3Context = null

  /** Map that holds all transition of depth i */
  private var stransitions: mutable.LinkedHashMap[Int, List[Transition]] = new LinkedHashMap[Int, List[Transition]]()

  private val m_templateS = modelS.templates(templateNameSpec)

  private val m_locationMapS = populateLocationMap(m_templateS)

  private val m_locationListS: Seq[Location] = m_templateS.locations.foldLeft(new ListBuffer[Location]) {(a,b) => a += b._2}

  private val m_globVarListS = m_templateS.getSymbols(classOf[Variable])

  /**
   * Clocks are the template variables of ClockType.
   */
  private val m_clockListS: Seq[Variable] = m_globVarListS.map(f => if (f.aType.isInstanceOf[ClockType]) f else null).filter(f => f != null)

  /**
   * Collects every variable local to any transition. In the map below, a repeated fully qualified
   * name keeps the last variable.
   */
  private val m_selectVarListS: Seq[Variable] = m_templateS.transitions.map(f => f.getSymbolsLocal(classOf[Variable])((s:Variable) => true)).flatten

  private val m_selectVarMapS = m_selectVarListS.foldLeft(new LinkedHashMap[String, Variable]){(a, b) => a += (b.fullyQualifiedName -> b)}

  /** Map that holds all transition of depth i */
  private var mtransitions: mutable.LinkedHashMap[Int, List[Transition]] = new LinkedHashMap[Int, List[Transition]]()

  private val m_templateI = modelI.templates(templateNameImplementation)

  private val m_locationMapI = populateLocationMap(m_templateI)

  private val m_locationListI: Seq[Location] = m_templateI.locations.foldLeft(new ListBuffer[Location]) {(a,b) => a += b._2}

  private val m_globVarListI = m_templateI.getSymbols(classOf[Variable])

  private val m_clockListI: Seq[Variable] = m_globVarListI.map(f => if (f.aType.isInstanceOf[ClockType]) f else null).filter(f => f != null)

  private val m_selectVarListI: Seq[Variable] = m_templateI.transitions.map(f => f.getSymbolsLocal(classOf[Variable])((s:Variable) => true)).flatten

  private val m_selectVarMapI = m_selectVarListI.foldLeft(new LinkedHashMap[String, Variable]){(a, b) => a += (b.fullyQualifiedName -> b)}

  private val m_actionMap = populateActionMap(Seq(m_templateI, m_templateS))

  /**
   * Numbers locations from 1 in the template's iteration order, e.g. a, b, c map to 1, 2, 3. The
   * SMT location variables are bounded to 1..size, and generateTC relies on 0 never being a real
   * location. The location lists above iterate the same map, so their order matches these numbers.
   */
  private def populateLocationMap(t:Template) : mutable.LinkedHashMap[String, Int] = {
    val result = new LinkedHashMap[String,Int]

    var counter = 0

    t.locations.map(f => {
      counter = counter + 1
      result += (f._1 -> counter)
    })

    result
  }

  /**
   * The callee fills the map. Its size bounds the action variable of every step in getSmtString.
   */
  private def populateActionMap(l:Seq[Template]) : mutable.LinkedHashMap[String, Int] = {
    val result = new LinkedHashMap[String,Int]

    l.map(t => {
      t.transitions.map(f => {
        TestCaseGeneratorUtils.getSynchronisationVariables(f, Some(result))
      })
    })

    result
  }

  private def initZ3 : Z3Context = {
    // MODEL is enabled because the search reads models via checkAndGetModel.
    val config = new Z3Config("MODEL" -> true)
    val context = new Z3Context(config)
    toggleWarningMessages(true)

    context
  }

  /**
   * Only IntType variables get a declaration. Any other type only prints a message, so later
   * references to it have no declaration.
   */
  private def emitVariables(smtStr : StringBuilder, postfix : String, stepNr:Int, vars: Seq[Variable]) = {
    vars.map { f =>
      val symName = SmtSelectionVariable(f, postfix, stepNr)

      f.aType match {
        case _: IntType => smtStr.append("(declare-fun %s() Int) \n".format(symName))
        case e => println("Type %s not supported".format(e.getClass.getName()))
      }
    }
  }

  private def emitSelectVariableConstraints(smtStr : StringBuilder, stepNr:Int, selectVarListI : Seq[Variable], selectVarListS : Seq[Variable]) {
    // Asserts that the selection variables have the same values in both models
    selectVarListS.foreach(se => {
      val specVarName = SmtSelectionVariable(se, "S", stepNr)
      val implVarName = SmtSelectionVariable(se, "I", stepNr)

      se.aType match {
        case _: IntType => smtStr.append("(assert (= %s %s)) \n".format(specVarName, implVarName))
        case _ =>
      }
    })

    selectVarListI.foreach(se => {
      val specVarName = SmtSelectionVariable(se, "S", stepNr)
      val implVarName = SmtSelectionVariable(se, "I", stepNr)

      se.aType match {
        case _: IntType => smtStr.append("(assert (= %s %s)) \n".format(specVarName, implVarName))
        case _ =>
      }
    })
  }

  private def angelicCompletion(k : Int) : String = {
    var completionString = new StringBuilder("")

    // Get a set of all input actions in the set of transitions
    val inputs = mtransitions(k).foldLeft(Nil: List[String]) { (all,t) =>
      // A step-k transition whose getAction gives no direction makes .get throw here.
      if (Transition.getAction(t)._2.get.equals("?")) {
        Transition.getAction(t)._1 :: all
      } else {
        all
      }
    }.distinct

    // Iterate over the whole state space
    m_locationListI.map(location => {
      inputs.map(input => {
        if(input.equals("unlock") && location.getName.equals("id_3")) {
          print("b")
        }
        // Indicates if input was already used in the current state
        var inputAlreadyExisting : Boolean = false

        // Get all transitions emanating from the given states location
        mtransitions(k).filter(p => p.source.equals(location)).map(transition => {
          // If emanating transition contains the input currently considered (one loop per input)
          if(Transition.getAction(transition)._1.equals(input) && !inputAlreadyExisting) {
            if(input.equals("unlock") && location.getName.equals("id_3")) {
              print("c")
            }
            inputAlreadyExisting = true

            // Define a new transition, enabled when no guard of the input's transitions holds
            val newTransition = new Transition(None, None, None, Some("tr"), m_templateI)
            newTransition.target = transition.source
            newTransition.source = transition.source
            newTransition.guard = Some(new UnOpFront("not", mtransitions(k).filter(p => p.source.equals(location) && Transition.getAction(p)._1.equals(input))
              .map(_.guard.getOrElse(ConstantExpression("true"))).reduce[Expression](BinOp("||", _, _))))
            newTransition.assignment = None
            newTransition.synchronisation = transition.synchronisation

            completionString.append("; I-%s %s\n".format(newTransition.toString(), Transition.getAction(newTransition)))
            completionString.append(TestCaseGeneratorUtils.discStep("I", newTransition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI) + "\n")
            completionString.append("\n")
          }
        })

        if(!inputAlreadyExisting) {
          // Define a new transition
          val newTransition = new Transition(None, None, None, Some("tr"), m_templateI)
          newTransition.target = location
          newTransition.source = location
          newTransition.guard = Some(ConstantExpression("true"))
          newTransition.assignment = None
          // The action name is the channel name, e.g. "unlock".
          val id = new IdentifierExpression(Channel(None, input, None))
          id.syncDirection = Some("?")
          newTransition.synchronisation = Some(id)

          completionString.append("; I-%s %s\n".format(newTransition.toString(), Transition.getAction(newTransition)))
          completionString.append(TestCaseGeneratorUtils.discStep("I", newTransition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI) + "\n")
          completionString.append("\n")
        }
      })
    })

    completionString.mkString
  }

  /**
   * Location recorder 1 holds the state before step 1. Step k later declares recorder k+1, so
   * recorder k is always the location before step k.
   */
  private def getSmtStringStep0() : String = {
    val smtStr = new StringBuilder()

    // Instantiate variables for integer pool
    TestCaseGeneratorUtils.emitGlobalVariablesStep0(smtStr, "I", m_globVarListI); // Instantiate output variables
    TestCaseGeneratorUtils.emitGlobalVariablesStep0(smtStr, "S", m_globVarListS); // Instantiate output variables

    emitVariables(smtStr, "I", 0, m_selectVarListI)
    emitVariables(smtStr, "S", 0, m_selectVarListS)

    emitSelectVariableConstraints(smtStr, 0, m_selectVarListI, m_selectVarListS)

    // Define state recorders for initial state
    val locVarNameIStep1 = SmtLocationRecorderVariable("I", 1)

    smtStr.append("(declare-fun %s() Int) ".format(locVarNameIStep1))
    smtStr.append("(assert (= %s %s)) \n".format(locVarNameIStep1, m_locationMapI(m_templateI.init)))

    val locVarNameSStep1 = SmtLocationRecorderVariable("S", 1)

    smtStr.append("(declare-fun %s() Int) ".format(locVarNameSStep1))
    smtStr.append("(assert (= %s %s)) \n".format(locVarNameSStep1, m_locationMapS(m_templateS.init)))

    smtStr.toString()
  }

  /**
   * Requires k >= 1; step 0 is built by getSmtStringStep0.
   */
  private def getSmtString(k:Int) : String = {
    require(k > 0)

    val smtStr = new StringBuilder()

    smtStr.append("; Global Variables Step %s\n".format(k))
    TestCaseGeneratorUtils.emitGlobalVariablesStepK(smtStr, k, "I", m_globVarListI); // Instantiate output variables
    TestCaseGeneratorUtils.emitGlobalVariablesStepK(smtStr, k, "S", m_globVarListS); // Instantiate output variables

    smtStr.append("\n")
    smtStr.append("; Selection Variables Step %s\n".format(k))
    emitVariables(smtStr, "I", k, m_selectVarListI)
    emitVariables(smtStr, "S", k, m_selectVarListS)

    emitSelectVariableConstraints(smtStr, k, m_selectVarListI, m_selectVarListS)
    smtStr.append("\n")

    val timeDelayVarName = SmtTimeDelayRecorderVariable(k)
    smtStr.append("; Time Delay Variable Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Real) ".format(timeDelayVarName))
    // Each delay is a Real between 0.0 and 500.0.
    smtStr.append("(assert (>= %s 0.0)) ".format(timeDelayVarName));
    smtStr.append("(assert (<= %s 500.0)) \n".format(timeDelayVarName));

    smtStr.append("%s\n".format(TestCaseGeneratorUtils.timePassageAssert("I", k, m_clockListI)));
    smtStr.append("%s\n\n".format(TestCaseGeneratorUtils.timePassageAssert("S", k, m_clockListS)));

    val actVarNameStepK = SmtActionRecorderVariable(k) // Name of the action variable in step k
    smtStr.append("; Chosen Action In Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(actVarNameStepK))
    // Action numbers range over 1..m_actionMap.size, matching the numbers in m_actionMap.
    smtStr.append("(assert (>= %s 1)) ".format(actVarNameStepK))
    smtStr.append("(assert (<= %s %s)) \n\n".format(actVarNameStepK, m_actionMap.size))

    val locVarNameIStepKPlus1 = SmtLocationRecorderVariable("I", k + 1)
    smtStr.append("; Location Of Implementation Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameIStepKPlus1))
    smtStr.append("(assert (>= %s 1)) ".format(locVarNameIStepKPlus1))
    smtStr.append("(assert (<= %s %s))\n\n".format(locVarNameIStepKPlus1, m_locationMapI.size))

    val locVarNameSStepKPlus1 = SmtLocationRecorderVariable("S", k + 1)
    smtStr.append("; Location Of Specification Step %s\n".format(k))
    smtStr.append("(declare-fun %s() Int) ".format(locVarNameSStepKPlus1))
    smtStr.append("(assert (>= %s 1)) ".format(locVarNameSStepKPlus1))
    smtStr.append("(assert (<= %s %s))\n\n".format(locVarNameSStepKPlus1, m_locationMapS.size))
    smtStr.toString()
  }

  private def getPrevHistory(k : Int) = {
    // Assert that the computed history has been executed by the specification before
    var previousHistory = new StringBuilder();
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
        previousHistory.append("; I-%s %s\n".format(transition.toString(), Transition.getAction(transition)))
        previousHistory.append(TestCaseGeneratorUtils.discStep("I", transition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI) + "\n")
        previousHistory.append("\n")
      }
      previousHistory.append(angelicCompletion(k))
      if (mtransitions(k).isEmpty) previousHistory.append("false") // Z3 takes no empty (or)
    previousHistory.append("  ) \n  (or \n")
    for (transition <- stransitions(k)) {
      previousHistory.append("; S-%s %s\n".format(transition.toString(), Transition.getAction(transition)))
      previousHistory.append(TestCaseGeneratorUtils.discStep("S", transition, k, m_actionMap, m_locationMapS, m_globVarListS, m_clockListS) + "\n")
      previousHistory.append("\n")
    }
    if (stransitions(k).isEmpty) previousHistory.append("false")
    previousHistory.append("  ) \n ) \n")
    previousHistory.append(" )")

    previousHistory.toString()
  }

  private def getAssertion(k :Int) = {
    var assertion = new StringBuilder()
    assertion.append("  (assert \n (or \n")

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
            assertion.append("    (not ")
            assertion.append(TestCaseGeneratorUtils.notTimeStep("S", location, m_locationMapS, k, m_clockListS))
            assertion.append("    ) \n")
          })
        assertion.append("      ) \n")
        assertion.append("      (or \n")
          mtransitions(k).map(transition => {
            assertion.append(TestCaseGeneratorUtils.discStep("I", transition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI))
            assertion.append("\n")
          })
          if (mtransitions(k).isEmpty) assertion.append("false")
        assertion.append("      ) \n")
      assertion.append("    ) \n")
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
          var hasOutput = false // true if an output transition is possible

          mtransitions(k).map(transition => {
            assertion.append(TestCaseGeneratorUtils.discStepAssert("I", transition, k, m_actionMap, m_locationMapI, m_globVarListI, m_clockListI))

            Transition.getAction(transition) match {
              case (act, io) => {
                if(io.get == "?") {
                  assertion.append("; skipping input %s (%s)\n".format(act, transition.toString()))
                }
                if(io.get == "!") {
                  hasOutput = true
                }
              }
            }
          })

          if(!hasOutput) {
            assertion.append("false")
          }
        assertion.append("      ) \n")
      assertion.append("    (and \n")
        assertion.append("; No Specification Discrete Step\n")
        stransitions(k).map(transition => {
          assertion.append(TestCaseGeneratorUtils.notDiscStepAssert("S", transition, k, m_actionMap, m_locationMapS, m_globVarListS, m_clockListS))
        })
        if (stransitions(k).isEmpty) assertion.append("true") // Z3 takes no empty (and) or (or)
      assertion.append("      ) \n")
    assertion.append("    ) \n")
    // end of assertion part
    assertion.append("  ) \n")
    assertion.append(") \n")
    assertion.toString
  }

  private def log(caption: String, context:String) = if (m_debugOutput) { println("*****%s*********".format(caption)); println(context) }

  private def logTime(msg : String) = if (m_timingOutput) println("%s: %s".format(Calendar.getInstance().getTime, msg))

  private def writeDebugInfo : String = {
    var msg = new StringBuilder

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

  def languageInclusion(maxDepth : Int) : Tuple3[Boolean, Int, Option[Z3Model]] = {
    require(maxDepth > 0)
    require(m_z3Context == null)

    // Collects the transitions that can be taken in each step up to maxDepth
    def populateTreeLists(t:Template, sort:String, maxDepth: Int): Unit = {
      // The unrolling starts from the initial location only.
      var toProcess : List[Location] = List[Location](t.locations(t.init))
      var resultLocations : List[Location] = Nil
      var resultTransitions : List[Transition] = Nil

      var counter = 0

      // Returns the transitions leaving the given locations and their targets
      def populateOneTreeMap(d : Int, old : List[Location]): Tuple2[List[Transition], List[Location]] = {
        var trlist : List[Transition] = Nil
        var toProcess: List[Location] = Nil

        old.map(o => {
          t.transitions.filter(tr => tr.source.equals(o)).map(tr => {
            counter = counter + 1
            trlist= tr::trlist
            toProcess = tr.target::toProcess
          })
        })

        (trlist, toProcess)
      }

      (1 to maxDepth).map(e => {
        val (transitions, targets) = populateOneTreeMap(0, toProcess)
        // "S" fills stransitions; any other sort fills mtransitions.
        if(sort.equals("S")) {stransitions += (e -> transitions)} else {mtransitions += (e -> transitions)}
        toProcess = targets
      })
    }

    @throws(classOf[FileNotFoundException])
    def writeToFile(p:String, s:String) {
      val pw = new PrintWriter(new File(p))
      try pw.write(s) finally pw.close()
    }

    // --- Start of Initialisation Code --
    m_z3Context = initZ3
    implicit val solver = m_z3Context
    val t1 = System.currentTimeMillis()

    var initSmt = writeDebugInfo

    // Create a list of states/transitions that can be occupied/executed at depth maxDepth
    populateTreeLists(m_templateS, "S", maxDepth)
    populateTreeLists(m_templateI, "I", maxDepth)

    // Calculate initial condition
    initSmt += getSmtStringStep0()

    log("InitSmtStr", initSmt)

    solver.assertCnstr(m_z3Context.parseSMTLIB2String(initSmt))

    // The initial state has to be satisfiable before any step is added; push#1 saves it.
    if(!solver.check().get) {
      throw new RuntimeException("Cannot push initial state.")
    }

    solver.push() // push#1
    logTime("Push of initial cond")
    val t2 = System.currentTimeMillis()
    println("t2-t1:" +(t2-t1))
    // --- End of Initialisation Code --

    // Incrementally refine the possible histories of I
    var k = 1

    while(k<=maxDepth) {
      val t3 = System.currentTimeMillis()

      val addSmtStr = getSmtString(k)

      log("AddSmtStr", addSmtStr)

      // Sorts referenced by the parsed strings
      var sorts = new HashMap[Z3Symbol, Z3Sort]()
      var variables = new HashMap[Z3Symbol, Z3FuncDecl]()

      // Each parseSMTLIB2String call is parsed on its own, so constants declared in earlier steps
      // (for example the location recorder for step k, declared in step k-1) must be handed in as
      // declarations or the new string cannot refer to them.
      solver.checkAndGetModel()._2.getModelConstants.foreach(f => {
        variables = variables + (m_z3Context.getDeclName(f) -> f)
      })

      logTime("S -- VarDecl(%s)".format(k))

      solver.assertCnstr(m_z3Context.parseSMTLIB2String(addSmtStr, sorts, variables))

      // Pushing here, after the step-k declarations but before the assertion, lets the pop below
      // drop only the assertion and keep the step-k variables for the history constraint.
      solver.push() // push#2

      logTime("P -- VarDecl(%s)".format(k))

      val answer = solver.check().get

      logTime("C -- VarDecl(%s)".format(k))

      if(!answer) {
        println("History not possible! Happens if System has no infinite traces. k= " + k)
        println(addSmtStr.toString())
        return (false, k, None)
      }
      val t4 = System.currentTimeMillis()
      println("t4-t3: " +(t4-t3))
      // The model is needed below to collect the declared constants; a missing one aborts.
      if(!solver.checkAndGetModel()._1.getOrElse(false)) {
        throw new UnsupportedOperationException()
      }

      val model = solver.checkAndGetModel()._2

      logTime("M -- VarDecl(%s)".format(k))

      sorts = new HashMap[Z3Symbol, Z3Sort]()

      // Provide information about the constant declarations that occur in the assertions. Important for model extraction
      variables = new HashMap[Z3Symbol, Z3FuncDecl]()

      model.getModelConstants.foreach(f => {
        variables = variables + (m_z3Context.getDeclName(f) -> f)
      })

      val assertion = getAssertion(k)

      logTime("S -- Assertion(%s)".format(k))
      log("Assertion", assertion)

      solver.assertCnstr(m_z3Context.parseSMTLIB2String(assertion.toString, sorts, variables))
      val t5 = System.currentTimeMillis()
      Console.println("t5-54: " + (t5-t4))
      val answ = solver.check().get
      val t7 = System.currentTimeMillis()
      println("t7-t5: "+(t7-t5))
      logTime("C -- Assertion(%s)".format(k))

      if(answ) {
        return (true, k, Some(solver.checkAndGetModel()._2))
      } else {
        // The assertion was unsatisfiable, so no step-k difference exists; it is removed and
        // replaced by the requirement that step k really happened in both models, which the next
        // depth builds on.
        solver.pop()
        val t8 = System.currentTimeMillis()
        Console.println("t8-t7: " + (t8-t7))
        val prevHistory = getPrevHistory(k)
        val t9 = System.currentTimeMillis()
        println("t9-t8: "+(t9-t8))
        logTime("S -- PrevHist(%s)".format(k))
        log("PrevHistory", prevHistory)

        solver.assertCnstr(m_z3Context.parseSMTLIB2String(prevHistory.toString(), sorts, variables))
        val t10 = System.currentTimeMillis()
        Console.println("t10-t9: " + (t10-t9))
        // When no consistent history of length k exists, no deeper trace can exist either, and the
        // search ends without a model.
        if(!solver.check().get) {
          return (true, k, None)
        }
        logTime("C -- PrevHist(%s)".format(k))
        solver.push() // push#2
        val t6 = System.currentTimeMillis()
        println("t6-t5: "+ (t6-t5))
      }

      k = k + 1
    }

    return (true, k, None)
  }

  private def convertToDouble(input:String):Double = {
    val rational = new Regex("(\\d+)/(\\d+)")

    input match {
      case rational(numerator, denominator) => numerator.toDouble/denominator.toDouble
      case _ => input.toDouble
    }
  }

  /**
   * Turns the model into a labelled transition list. The header holds the start state 0, the edge
   * count actCounter*2+1 (a delay edge and an action edge per action, plus the fail loop, e.g. 3
   * actions give 7), and the state count. A step starting at location n passes through the
   * intermediate state n + actCounter*2, e.g. location 2 with 3 actions gives 8.
   */
  def generateTC(model:Z3Model) : String = {

    var actCounter = 0
    var actionMap = new LinkedHashMap[Int, String]
    var locationMap = new LinkedHashMap[Int, Int]
    var selectMap = new LinkedHashMap[String, Int]
    var locMap = new LinkedHashMap[Int, String]
    var timeMap = new LinkedHashMap[Int, Double]

    for{
      x <- model.getModelConstantInterpretations
      if x != null
    } {
      x._1.getName.toString match {
        case SmtLocationRecorderVariable(kind, bound) => {
          if(kind == "S") {
            var locationID :Int = 0
            var locIDString : String = ""
            for{
              f <- m_locationMapS
              if f != null
            } {
              // Reverse lookup from number to name. If no location matches, the ID stays 0 and the
              // name empty.
              if(f._2 == x._2.toString.toInt) {locationID = f._2; locIDString = f._1}
            }
            locationMap += (bound -> locationID)
            locMap += (bound -> locIDString)
          }
          else {
            var locIDString : String = ""
            for{
              f <- m_locationMapI
              if f != null
            } {
              if(f._2 == x._2.toString.toInt) {locIDString = f._1}
            }
          }
        }
        case SmtActionRecorderVariable(bound) => {
          actCounter += 1
          var actionName : String = ""
          for{
            f <- m_actionMap
            if f != null
          } {
            if(f._2 == x._2.toString.toInt) {actionName=f._1}
          }
          actionMap += (bound -> actionName)
        }
        case SmtTimeDelayRecorderVariable(bound) => {
          var time = convertToDouble(x._2.toString)
          timeMap += (bound -> time)
        }
        case SmtSelectionVariable(name, s, bound) => {
          var sel = x._2.toString.toInt
          selectMap += (x._1.getName.toString -> sel)
        }
        case _ =>
      }
    }
    println()
    var testcase:StringBuilder = new StringBuilder()
    var size = locationMap.size
    // Steps that end in the initial location of the specification go back to state 0
    for {
      i <- 1 to size
    } {
      // Steps whose S location is the initial one are mapped to state 0, so the test case restarts
      // there. .get throws unless steps 1..size all have a location.
      if(locationMap.get(i).get == m_locationMapS.get(m_templateS.init).get) {
        locationMap += (i -> 0)
      }
    }
    var stateCounter:HashSet[Int] = new HashSet[Int]
    stateCounter.add(0)
    for {
      i <- 1 to actionMap.size-1
    } {
      stateCounter.add(locationMap.get(i+1).get)
      stateCounter.add(locationMap.get(i).get+actCounter*2)
      testcase.append("("+locationMap.get(i).get + ", \"obs after("+timeMap.get(i).get+")\", "+(locationMap.get(i).get+actCounter*2)+")\n")
      // Action names ending in '!' become "obs" edges and all others "ctr" edges.
      if(actionMap.get(i).get.charAt(actionMap.get(i).get.length-1) == '!') {
        testcase.append("("+(locationMap.get(i).get+actCounter*2) + ", \"obs "+actionMap.get(i).get.substring(0,actionMap.get(i).get.length)+"\", "+locationMap.get(i+1).get+")\n")
      }
      else {
        testcase.append("("+(locationMap.get(i).get+actCounter*2) + ", \"ctr "+actionMap.get(i).get.substring(0,actionMap.get(i).get.length)+"\", "+locationMap.get(i+1).get+")\n")
      }
    }
    // The last action is emitted on its own because it leads to the state carrying the "obs fail"
    // self-loop instead of a following location.
    stateCounter.add(locationMap.get(actionMap.size).get+actCounter*2)
    testcase.append("("+locationMap.get(actionMap.size).get + ", \"obs after("+timeMap.get(actionMap.size).get+")\", "+(locationMap.get(actionMap.size).get+actCounter*2)+")\n")
    if(actionMap.get(actionMap.size).get.charAt(actionMap.get(actionMap.size).get.length-1) == '!') {
      testcase.append("("+(locationMap.get(actionMap.size).get+actCounter*2) + ", \"obs "+actionMap.get(actionMap.size).get.substring(0,actionMap.get(actionMap.size).get.length)+"\", "+(actionMap.size+1)+")\n")
    }
    else {
      testcase.append("("+(locationMap.get(actionMap.size).get+actCounter*2) + ", \"ctr "+actionMap.get(actionMap.size).get.substring(0,actionMap.get(actionMap.size).get.length)+"\", "+(actionMap.size+1)+")\n")
    }
    testcase.append("("+(actionMap.size+1)+", \"obs fail\", "+(actionMap.size+1)+")\n")

    return "des (0,"+(actCounter*2+1)+","+(stateCounter.size+1)+") \n"+testcase.toString()
  }
}
