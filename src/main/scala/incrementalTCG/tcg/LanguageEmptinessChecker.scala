package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast.operation.GraphOps
import main.scala.incrementalTCG.ast.{ClockType, IntType, _}
import main.scala.incrementalTCG.tcg.initial.{TestCaseGeneratorUtils, SmtGlobalVariable}
import z3.scala._

import scala.collection.mutable.{LinkedHashMap, HashSet, ListBuffer}

/**
 * Core algorithm to check emptiness of language of automaton wrt. a given observation automaton with accepting locations.
 *
 *
 * @param spec  specification under test.
 * @param specs set of other used observation automaton. Needed to build context
 * @param maxDepth maximum search depth
 * @param system TIOSS system with its templates.
 */
class LanguageEmptinessChecker(val spec : TemplateWithContext,
                                val specs : Seq[TemplateWithContext],
                                var maxDepth : Int,
                                val system : Nta) {

  private val debug = false

  /**
   * State of one worklist step: a fresh solver context, the interface of the composed test side,
   * and the entries still to process.
   */
  protected class EmptinessContext(// Full parallel composition
                                   val fullParallelCompositionFun: () => Template, var spec: Template,
                                   val minLength: Int, val inputsTest: HashSet[String], val outputsTest: HashSet[String],
                                   var worklist: Seq[(HashSet[String], TemplateWithContext)]) {
    val smtContext = new SmtContext()
    /**
     * Lazy, so each composition in the chain is built only when first read. The closure created in
     * check reads the previous one only when invoked.
     */
    lazy val fullParallelComposition = fullParallelCompositionFun()
    var witness: Option[WitnessTrace] = None
    var backtrackingCount = 0
  }

  /**
   * Assigns a unique number to each synchronisation action of the given automata.
   *
   * @param l set of automata used to populate the action map.
   * @return action map
   */
  private def populateActionMap(l: TemplateWithContext*): LinkedHashMap[String, Int] = {
    // Relies on getSynchronisationVariables adding entries to vars; the mapped results are
    // discarded.
    val vars = new LinkedHashMap[String, Int]()
    l.map(t => {
      t.template.transitions.map(f => {
        TestCaseGeneratorUtils.getSynchronisationVariables(f, Some(vars))
      })
    })
    vars
  }

  /**
   * Integer variables become step-indexed Int functions and clocks become step-indexed Real entry
   * times. Other types get no declaration, only a message.
   */
  private def emitGlobalVariable(smtContext : SmtContext, smtString : StringBuilder, sort : () => String, variable : Variable) = {
    val z3: Z3Context = smtContext.z3Context
    variable.aType match {
      case _: IntType => {
        val s = z3.mkStringSymbol(SmtGlobalVariable(variable, sort(), 0).toString)
        val func: Z3FuncDecl = z3.mkFuncDecl(s, Seq(z3.mkIntSort), z3.mkIntSort)
        smtContext.decls = smtContext.decls + (s -> func)
        smtString.append("; %s\n".format(s.toString))
      }
      case _: ClockType => {
        val symNameEntry = IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(variable, sort())
        val se = z3.mkStringSymbol(symNameEntry)
        val fe: Z3FuncDecl = z3.mkFuncDecl(se, Seq(z3.mkIntSort), z3.mkRealSort)
        smtContext.decls = smtContext.decls + (se -> fe)
        smtString.append("; %s\n".format(se.toString))
      }
      case _ => println("Type %s not supported".format(variable.aType.getClass.getName))
    }
  }

  /**
   * Emits for each global integer variable a function modelling its value and for each clock a function
   * recording the time of its location entry.
   *
   * This function updates the declarations of the smt solver.
   *
   * Complexity: O(#var) where #var is the number of variables of the given spec TIOSS.
   *
   * @param smtContext Context used for z3 solver
   * @param smtStr     String which is appended by the definitions of the declarations.
   * @param spec       spec which contains the variables.
   */
  private def emitGlobalVariables(smtContext: SmtContext, smtStr: StringBuilder, spec: TemplateWithContext) = {
    spec.globalVariables.foreach(emitGlobalVariable(smtContext, smtStr, () => spec.sort, _))
  }

  /**
   * Complexity: O(#loc) where #loc is the number of locations of the given spec TIOSS.
   *
   * @param smtContext ctx
   * @param smtStr     append smt string of locations to this string builder.
   * @param spec       spec or counterexample under investigation
   * @return set of accepting locations
   */
  private def emitLocations(smtContext: SmtContext, smtStr: StringBuilder, spec: TemplateWithContext): Seq[(String, Int)] = {
    val z3 = smtContext.z3Context
    val acceptingLocations = ListBuffer[(String, Int)]() // i.e. name, number

    // Predicate loc(k, tdel) holds iff the location recorder at step k equals the location's
    // number and the invariant holds. Accepting locations are collected along the way.
    spec.locationMap.foreach({ case (locName: String, context: LocationContext) => {
      if (spec.template.isAccepting(locName).getOrElse(false)) {
        acceptingLocations += ((locName, context.number))
      }

      val sym = z3.mkStringSymbol(IncrementalTestCaseGenerator.locationPredicateName(locName, spec.sort))
      val func = z3.mkFuncDecl(sym, Seq(z3.mkIntSort, z3.mkRealSort), z3.mkBoolSort)
      smtContext.decls = smtContext.decls + (sym -> func)

      smtStr.append("; Invariant for location %s\n".format(sym.toString))
      smtStr.append("(assert (forall ((k Int) (tdel Real)) (= (%s k tdel)\n".format(sym.toString))
      smtStr.append("\t(and \n")
      smtStr.append("\t\t(= (%s %s) %s)\n".format(IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort), "k", context.number))
      context.invariant.foreach(expr => smtStr.append("\t\t%s\n".format(expr.toString())))
      smtStr.append("\t)\n")
      smtStr.append(")))\n")
    }
    })

    acceptingLocations
  }

  /**
   * Emits for each transition of spec TIOSS a guard and a update predicate of the following form:
   *
   * Let t = source -> target be the t-number-th transition.
   *
   * Guard: guard_t_number(n, d) is true iff we can take the transition from the state stored at n to
   * target(s(n)) given the time elapse d.
   *
   * Update: update_t_number(n, d) is true iff we have taken the transition from source to target
   * at position n and delay d.
   *
   * Complexity: O(#trans) where #trans is the number of transition of the given spec TIOSS.
   *
   * @param smtContext ctx
   * @param smtStr     append smt string of location to this string builder.
   * @param spec       spec or counterexample under investigation
   * @return tupel of (guard,updatePredicate)*.
   */
  private def emitTransitions(smtContext: SmtContext,
                              smtStr: StringBuilder,
                              spec: TemplateWithContext,
                              actionMap: LinkedHashMap[String, Int]): Seq[(String, String)] = {
    val z3 = smtContext.z3Context
    val result = ListBuffer[(String, String)]()

    spec.transitionMap.foreach({ case (trNumber: Int, context: TransitionContext) => {
      require(trNumber > 0)

      // Guard
      val gsym = z3.mkStringSymbol("guard_t_%s_%s".format(trNumber, spec.sort))
      val gfunc = z3.mkFuncDecl(gsym, Seq(z3.mkIntSort(), z3.mkRealSort()), z3.mkBoolSort())
      smtContext.decls = smtContext.decls + (gsym -> gfunc)

      smtStr.append("; Transition %s_%s\n".format(trNumber, spec.sort))
      smtStr.append("(assert (forall ((k Int) (tdel Real)) (= (%s k tdel)\n".format(gsym.toString))
      smtStr.append("\t(and \n")
      smtStr.append("\t\t(%s %s %s)\n".format(IncrementalTestCaseGenerator.locationPredicateName(context.transition.source.name, spec.sort), "k", "tdel"))
      context.guard.foreach(expr => smtStr.append("\t\t%s\n".format(expr.toString())))

      val actionVarName = IncrementalTestCaseGenerator.actionRecorderVariable
      // Throws NoSuchElementException if the action is missing from actionMap, which is built from
      // this same template on first use.
      smtStr.append("\t\t(= (%s %s) %s)\n".format(actionVarName, "k", actionMap(context.action._1)))

      smtStr.append("\t)\n")
      smtStr.append(")))\n")

      // Update
      val usym = z3.mkStringSymbol("update_t_%s_%s".format(trNumber, spec.sort))
      val ufunc = z3.mkFuncDecl(usym, Seq(z3.mkIntSort(), z3.mkRealSort()), z3.mkBoolSort())
      smtContext.decls = smtContext.decls + (usym -> ufunc)

      smtStr.append("(assert (forall ((k Int) (tdel Real)) (= (%s k tdel)\n".format(usym.toString))
      smtStr.append("\t(and \n")
      // update location
      smtStr.append("\t\t(= (%s %s) %s)\n".format(IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort), "(+ k 1)", spec.locationMap(context.transition.target.name).number))
      context.update.foreach(expr => smtStr.append("\t\t%s\n".format(expr.toString())))
      // has been taken recorder
      val transVarName = IncrementalTestCaseGenerator.transitionRecorderVariable(spec.sort)
      // The transition recorder at step k is what the incremental checker blocks to exclude an
      // already found path.
      smtStr.append("\t\t(= (%s %s) %s)\n".format(transVarName, "k", trNumber))
      smtStr.append("\t)\n")
      smtStr.append(")))\n")

      result += ((gsym.toString, usym.toString))
    }
    })

    result
  }

  /**
   * The emitted text holds only assertions and comments. Every function it names, including the
   * four recorders below, must therefore be in decls before the parse call. Returns the (guard,
   * update) names and the accepting locations.
   */
  private def pushSystemDeclaration(smtContext: SmtContext, spec: TemplateWithContext, actionMap: LinkedHashMap[String, Int]): (Seq[(String, String)], Seq[(String, Int)]) = {
    val smtStr = new StringBuilder()
    emitGlobalVariables(smtContext, smtStr, spec)
    val acceptingLocations = emitLocations(smtContext, smtStr, spec)
    val specTransitions = emitTransitions(smtContext, smtStr, spec, actionMap)

    // Time delay
    val z3 = smtContext.z3Context
    val tdelSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.timeDelayRecorderVariable)
    val tdelFun = z3.mkFuncDecl(tdelSym, Seq(z3.mkIntSort), z3.mkRealSort)
    smtContext.decls = smtContext.decls + (tdelSym -> tdelFun)

    // Action recorder
    val actRSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.actionRecorderVariable)
    val actRFun = z3.mkFuncDecl(actRSym, Seq(z3.mkIntSort), z3.mkIntSort)
    smtContext.decls = smtContext.decls + (actRSym -> actRFun)

    // Location Recorder
    val locRSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort))
    val locRFun = z3.mkFuncDecl(locRSym, Seq(z3.mkIntSort), z3.mkIntSort)
    smtContext.decls = smtContext.decls + (locRSym -> locRFun)

    // Transition recorder
    val transRSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.transitionRecorderVariable(spec.sort))
    val transRFunc = z3.mkFuncDecl(transRSym, Seq(z3.mkIntSort), z3.mkIntSort)
    smtContext.decls = smtContext.decls + (transRSym -> transRFunc)

    val initSmt = smtStr.toString()

    if (debug) Logger.log("Emptiness - InitSmtStr", initSmt)

    smtContext.z3Solver.assertCnstr(smtContext.z3Context.parseSMTLIB2String(initSmt, smtContext.sorts, smtContext.decls))

    // check() yields None for unknown, so .get throws in that case. The push after a sat result
    // opens a scope above the system definition.
    if (!smtContext.z3Solver.check().get) {
      throw new RuntimeException("Cannot push system def of emptiness checker.")
    } else {
      smtContext.z3Solver.push()
      Logger.logTime("Push of system def of emptiness checker")
      (specTransitions, acceptingLocations)
    }
  }

  private def pushInitialState(smtContext: SmtContext, spec: TemplateWithContext, actionMap: LinkedHashMap[String, Int]) = {
    val smtStr = new StringBuilder
    val rloc = IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort)

    // We start in the initial location with all clocks set to zero.
    smtStr.append("; initial values for the implementation \n")
    // Steps are numbered from 1: state 1 is the initial location, and every clock's entry time
    // there is 0.
    smtStr.append("(assert (= (%s 1) %s)) \n".format(rloc, spec.locationMap(spec.template.init).number))
    spec.clockList.foreach(c => smtStr.append("(assert (= (%s 1) 0)) \n".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(c, spec.sort))))
    smtStr.append("\n\n")

    val initSmt = smtStr.toString()

    if (debug) Logger.log("Emptiness - Initial State", initSmt)

    smtContext.z3Solver.assertCnstr(smtContext.z3Context.parseSMTLIB2String(initSmt, smtContext.sorts, smtContext.decls))

    if (!smtContext.z3Solver.check().get) {
      throw new RuntimeException("Cannot push initial state of emptiness checker.")
    } else {
      smtContext.z3Solver.push()
      Logger.logTime("Push of initial state of emptiness checker")
    }
  }

  /**
   * Checks reachability of accepting path of length n and asserts transition constraints if a path exist.
   *
   * @param t    nta corresponding to parallelcomposition of counterexample and spec NTA.
   * @return True if state is reachable, otherwise false.
   */
  protected def checkReachability(t: Template, context: EmptinessContext): Boolean = {
    // A template without accepting locations is rejected before the solver is touched.
    if (t.locations.foldLeft(0)({ case (a, b) => if (t.isAccepting(b._1).getOrElse(false)) a + 1 else a }) == 0) {
      Logger.log("Witness", "No accepting state in template! Backtracking.")
      false
    } else {
      // Every context reaching here was freshly built with backtrackingCount 0, so the first
      // branches are taken and the require below holds.
      val template = if (context.backtrackingCount == 0) new TemplateWithContext("R", t) else context.witness.get.spec
      val actionMap = if (context.backtrackingCount == 0) populateActionMap(template) else context.witness.get.actionMap
      val smtContext = context.smtContext

      val (transitions, acceptingLocations) = {
        require(context.backtrackingCount == 0)
        pushSystemDeclaration(smtContext, template, actionMap)
      }

      if (acceptingLocations.size == 0) {
        throw new UnsupportedOperationException("Internal error. No accepting locations?!")
      }

      pushInitialState(smtContext, template, actionMap)
      val smtString = new StringBuilder()

      if (debug) {
        // Add mapping to smt string as comment
        smtString.append("; Location Mapping:\n")
        template.locationMap.foreach(l => smtString.append(";\t%s => %s\n".format(l._1, l._2.number)))
        smtString.append("; Action Mapping:\n")
        actionMap.foreach(f => smtString.append(";\t%s => %s\n".format(f._1, f._2)))
      }
      smtString.append("(declare-const solLength Int)\n")

      // A step holds if some transition's guard and update both hold at k. With no transitions the
      // empty or is false.
      smtString.append("(define-fun stepSpec ((k Int) (tdel Real)) Bool\n")
      smtString.append("\t(or\n")
      transitions.foreach(f => {
        smtString.append("\t\t(and (%s k tdel) (%s k tdel))\n".format(f._1, f._2))
      })
      smtString.append("\t)\n")
      smtString.append(")\n")

      // Acceptance condition is l0 \or l1
      smtString.append("(define-fun accept ((k Int)) Bool\n")
      smtString.append("\t(and (or\n")
      val locRec = IncrementalTestCaseGenerator.locationRecorderVariable(template.sort)
      acceptingLocations.foreach(f => smtString.append("\t\t(= (%s k) %s)\n".format(locRec, f._2)))
      smtString.append("\t))\n")
      smtString.append(")\n")

      // Time elapse has to be greater than zero
      val constraints = new ListBuffer[(String, Int)]()
      constraints += (("\t\t\t(and (stepSpec 1 (timeDelay 1)) (>= (timeDelay 1) 0))\n", 1))
      for (counter <- (2 to maxDepth)) {
        constraints += ((constraints.last._1 + "\t\t\t(and (stepSpec %s (timeDelay %s)) (>= (timeDelay %s) 0))\n".format(counter, counter, counter), counter))
      }
      smtString.append("(assert\n")
      smtString.append("\t(or\n")
      // A run of n steps ends in state n+1, which must be accepting, and solLength records n+1. If
      // minLength exceeds maxDepth no disjunct remains, and the empty or is false, so the query is
      // unsat.
      constraints.filter(p => p._2 >= context.minLength).foreach(f => {
        smtString.append("\t\t(and\n")
        smtString.append(f._1)
        smtString.append("\t\t\t(accept %s)\n".format(f._2 + 1))
        smtString.append("\t\t\t(= solLength %s)\n".format(f._2 + 1))
        smtString.append("\t\t)\n")
      })
      smtString.append("\t)\n")
      smtString.append(")\n")

      if (debug) Logger.log("Emptiness - Check", smtString.toString())

      smtContext.z3Solver.assertCnstr(smtContext.z3Context.parseSMTLIB2String(smtString.toString, smtContext.sorts, smtContext.decls))

      Logger.logTime("Reachability Z3 starting.")
      val hasModel = smtContext.z3Solver.check().get
      Logger.logTime("Reachability Z3 done %s".format(hasModel))
      if (hasModel) {
        // Opens a scope above the reachability query, so later blocking assertions stack on top of
        // it.
        smtContext.z3Solver.push()
        context.backtrackingCount = context.backtrackingCount + 1
        // checkAndGetModel solves again to obtain the model stored in the witness.
        context.witness = Some(WitnessTrace(template, actionMap, smtContext.z3Solver.checkAndGetModel()._2))
      }

      hasModel
    }
  }

  /**
   * Composes the current spec with the head of the worklist, runs reachability, and returns a
   * context for the rest of the worklist. Returns None when this was the last entry, and throws if
   * the worklist is empty.
   */
  protected def check(context: EmptinessContext): Option[EmptinessContext] = {
    val (_, specToTest) = context.worklist.head
    val (inputsB, outputsB) = (Template.getInputs(specToTest.template), Template.getOutputs(specToTest.template))

    println("Attempting parallel comp.")
    val parallelComp = GraphOps.parallelComposition(context.spec, context.inputsTest, context.outputsTest, specToTest.template, inputsB, outputsB)
    // \todo evaluate if full parallel should be build from scratch each time a witness is found.
    val fullParallelComposition = () => {GraphOps.parallelComposition(context.fullParallelComposition, specToTest.template)}

    println("attempting reachability")
    val haveModel = this.checkReachability(parallelComp, context)
    // Actions the other side outputs stop being inputs, and outputs accumulate. Example: test
    // inputs {a} and outputs {b}, with B inputs {b, c} and outputs {a}, give inputs {c} and
    // outputs {a, b}.
    val (newInputs, newOutputs) = ((context.inputsTest -- outputsB) ++ (inputsB -- context.outputsTest), context.outputsTest ++ outputsB)
    if(haveModel) {
      println("New Inputs: %s".format(newInputs.mkString(", ")))
      println("New Outputs: %s".format(newOutputs.mkString(", ")))
    }
    if (context.worklist.size > 1) Some(new EmptinessContext(fullParallelComposition, parallelComp, context.minLength, newInputs, newOutputs, context.worklist.tail)) else None
  }

  protected def hasAccepting(t: Template): Boolean = t.locations.foldLeft(0)({ case (a, b) => if (t.isAccepting(b._1).getOrElse(false)) a + 1 else a }) > 0

  /**
   * Checks the bounded emptiness of the test goal automaton wrt. a given counterexample.
   *
   * @param counterExample counterexample obtained after a test case execution.
   * @param minLength      minimal run length that should be considered.
   * @return (true, None) iff the test goal automaton is empty, otherwise (false, template of the witness)
   */
  def boundedEmptinessCheck(counterExample: Template, minLength: Int): (Boolean, Option[Template]) = {
    // Worklist of specs ordered descending by the number of actions shared with spec.
    val worklist = specs.map(f => {
      // `intersect` binds looser than `++`, so this computes (spec inputs ++ spec outputs)
      // intersect (f inputs ++ f outputs).
      val shared = spec.inputActions ++ spec.outputActions intersect f.inputActions ++ f.outputActions
      (shared, f)
    }).sortBy(_._1.size).reverse

    // counterexample is over the inputs/outputs of spec.
    var context : Option[EmptinessContext] = Some(new EmptinessContext(
      () => counterExample, counterExample, minLength,
      Template.getInputs(spec.template), Template.getOutputs(spec.template),
      worklist))

    // Only the context for the last worklist entry decides the result: its witness gives (false,
    // witness), otherwise the loop ends with (true, None). An empty specs list makes the head
    // access throw.
    while (context.isDefined) {
      val cx = context.get
      println("Looking at %s".format(cx.worklist.head._2.template.name))
      val nextContext = this.check(cx)

      // return the witness once the worklist is exhausted
      if (cx.witness.isDefined && !nextContext.isDefined) {
        return (false, Some(cx.witness.get.spec.template))
      } else {
        context = nextContext
      }
    }
    (true, None)
  }
}

object LanguageEmptinessChecker {
  /**
   * Picks the incremental checker, which backtracks through the solver stack, when incremental is
   * set.
   */
  def apply(spec: TemplateWithContext, specs: Seq[TemplateWithContext], maxDepth: Int, system: Nta, incremental : Boolean): LanguageEmptinessChecker = {
    if(incremental)
      new IncrementalLanguageEmptinessChecker(spec, specs, maxDepth, system)
    else
      new LanguageEmptinessChecker(spec, specs, maxDepth, system)
  }
}
