/*
 * Adds backtracking to the bounded emptiness search. Every context passed to check is pushed on a
 * stack. When a step finds no witness, contexts are popped and their solvers finalized until an
 * earlier context's solver, barred from repeating its last trace, yields a different witness. The
 * failed step is then rebuilt from that witness. The search ends as empty when the stack runs out
 * or the full parallel composition has no accepting location.
 */
package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast._

import scala.collection.mutable
import scala.collection.mutable.{HashSet => MHashSet}

// Incremental emptiness checking: keeps a stack of emptiness contexts and backtracks using the solver stack.

class IncrementalLanguageEmptinessChecker(spec: TemplateWithContext, specs: Seq[TemplateWithContext], maxDepth: Int, system: Nta)
  extends LanguageEmptinessChecker(spec, specs, maxDepth, system) {

  private val debug = false

  /**
   * Contexts on the current search path, deepest on top; each owns a solver, so any context
   * dropped from here must have its smtContext finalized.
   */
  private val state = new mutable.Stack[EmptinessContext]()

  private def disallowOldWitnessAndGetNewOne(context: EmptinessContext): Option[WitnessTrace] = {
    val smtContext = context.smtContext
    val witness = context.witness.get
    val smtString = new mutable.StringBuilder
    smtString.append("(assert (not (and\n")
    // Positions start at 1, like the initial state asserted at position 1, so a witness taking
    // transitions 3 then 5 asserts (not (and (= (rec 1) 3) (= (rec 2) 5))), ruling out exactly
    // that sequence.
    var cntr = 1
    witness.transitions.foreach(t => {
      val transVarName = IncrementalTestCaseGenerator.transitionRecorderVariable(witness.spec.sort)
      smtString.append("\t(= (%s %s) %s)\n".format(transVarName, cntr, t.number))
      cntr += 1
    })
    smtString.append(")))\n")

    val smt = smtString.toString()
    if (debug) Logger.log("Emptiness - Check: Backtracking", smt)
    smtContext.z3Solver.assertCnstr(smtContext.z3Context.parseSMTLIB2String(smt, smtContext.sorts, smtContext.decls))

    Logger.logTime("Backtrack Z3 starting.")
    val hasModel = smtContext.z3Solver.check().get
    Logger.logTime("Backtrack Z3 done %s".format(hasModel))

    if (hasModel) {
      smtContext.z3Solver.push()
      context.backtrackingCount = context.backtrackingCount + 1
      val w = WitnessTrace(witness.spec, witness.actionMap, smtContext.z3Solver.checkAndGetModel()._2)
      context.witness = Some(w)
      context.witness
    } else None
  }

  override protected def check(context: EmptinessContext): Option[EmptinessContext] = {
    // store context
    state.push(context)
    var nextContext = super.check(context)

    if (context.witness.isDefined) {
      val witness = context.witness.get
      Logger.log("Witness", witness.toString)

      if (nextContext.isDefined) {
       // With a witness, the next step composes against the witness's template instead of the raw
       // parallel composition built by super.check.
       nextContext.get.spec = witness.getTemplate("C_" + witness.spec.template.name, this.system)
      }
    }  else {

      if (nextContext.isDefined) {
        // no more work to do => free up resources allocated for smt solver
        nextContext.get.smtContext.finalize

        // When the full composition has no accepting location, every stacked solver is released
        // and the search ends as empty.
        if(!hasAccepting(nextContext.get.fullParallelComposition)) {
          Logger.logTime("Emptiness Check: No accepting state in full parallel comp at %s".format(state.size))
          state.foreach(f => f.smtContext.finalize())
          state.clear()
          return None
        }
      }

      // imitate search stack using solver stack
      var newWitness: Option[WitnessTrace] = None
      Logger.logTime("Emptiness Check: Backtracking From %s".format(state.size))

      var inputs : MHashSet[String] = null
      var outputs : MHashSet[String] = null
      var fullSystem : (() => Template) = null

      do {
        // The popped context is the failed step; its inputs, outputs and full composition are kept
        // to rebuild that step once its parent yields another witness.
        val todestroy = state.pop()
        inputs = todestroy.inputsTest
        outputs = todestroy.outputsTest
        fullSystem = todestroy.fullParallelCompositionFun

        // free up resources allocated for smt solver
        todestroy.smtContext.finalize

        // An empty stack means the first context has no further witness.
        if (state.size == 0) {
          Logger.logTime("Emptiness Check Done: No Witness of Non-Emptiness Found.")
          return None
        }
        newWitness = disallowOldWitnessAndGetNewOne(state.top)
        // loop as long as we can find a new witness that we did not see before
      } while (!newWitness.isDefined)

      Logger.logTime("Emptiness Check: New Witness Found At %s".format(state.size))
      Logger.log("New Witness", newWitness.toString)

      val symbolicWitness = newWitness.get.getTemplate("C_" + newWitness.get.spec.template.name, this.system)
      // The parent's worklist tail equals the worklist of the failed context, so the rebuilt step
      // resumes the same remaining specs.
      nextContext = Some(new EmptinessContext(fullSystem, symbolicWitness, state.top.minLength, inputs, outputs, state.top.worklist.tail))
    }

    nextContext
  }

  override def boundedEmptinessCheck(counterExample: Template, minLength: Int): (Boolean, Option[Template]) = {
    val result = super.boundedEmptinessCheck(counterExample,minLength)
    // Releases the solvers of contexts still stacked when the search returned, for example after a
    // witness ended it.
    state.foreach(f => f.smtContext.finalize())
    result
  }
}
