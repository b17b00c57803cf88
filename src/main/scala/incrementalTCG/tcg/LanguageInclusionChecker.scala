/*
 * Encodes two timed-automaton templates, a specification and a mutant, as Z3 functions indexed by
 * a step number k, and searches depth by depth for a trace on which the mutant makes an output
 * move that no specification transition allows. boundedLanguageInclusion first pushes the whole
 * static encoding once: declarations, location invariants, guard and update predicates, the accept
 * predicate and the initial values. It then alternates a counterexample query with a joint step
 * for each depth, keeping its progress in m_smtContext between calls. updateMutant replaces the
 * mutant with the product (from computeNewMutant) of itself and a negated counterexample, and
 * swaps in a fresh SmtContext that records the depth already reached. computeNewMutant names
 * product locations through m_locationMap, which lives as long as the checker, so numbering
 * carries on across refinements.
 */
package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.ast.operation.GraphOps
import main.scala.incrementalTCG.tcg.initial.{SmtGlobalVariable, TestCaseGeneratorUtils}

import scala.collection.mutable

/*
 Checks if the Impl (mutant) is in the inclusion set of the spec [[m_spec]].
 */
class LanguageInclusionChecker(val m_spec:TemplateWithContext, var m_mutant:TemplateWithContext, val m_system:Nta) {
  //----------------------------------------------------------------
  // maps actions to their id
  val m_actionMap = populateActionMap(Seq(m_spec, m_mutant))

  /**
   * Builds the action-name-to-id table used by emitTransitions. Every transition of both templates
   * is passed to getSynchronisationVariables together with this map, and the values those calls
   * return are discarded, so whatever the map holds comes from those calls. A LinkedHashMap keeps
   * the order in which actions were added.
   */
  private def populateActionMap(l:Seq[TemplateWithContext]) : mutable.LinkedHashMap[String,Int] = {
    val result = new mutable.LinkedHashMap[String,Int]()
    l.map(t => t.template.transitions.map(f => TestCaseGeneratorUtils.getSynchronisationVariables(f,Some(result))))
    result
  }

  //----------------------------------------------------------------
  // Smt context
  private var m_smtContext : SmtContext = new SmtContext()

  //---------------------------------------------------------------
  // Initialization
  private def emitGlobalVariables(context:SmtContext, template : TemplateWithContext) = {
    // Declares each global of the template as a function of the step number: an Int global gives
    // Int per step, and a clock gives a Real per step under its entry-recorder name. Any other
    // type is only reported on stdout and gets no declaration. Nothing is asserted here; these
    // symbols only have to be in context.decls before any SMT string that names them is parsed.
    val z3 = context.z3Context
    template.globalVariables.foreach { f =>
      f.aType match {
        case _: IntType =>
          // Ex: (declare-fun location (Int) Int)
          val sym = z3.mkStringSymbol(SmtGlobalVariable(f,template.sort,0).toString)
          val func = z3.mkFuncDecl(sym, Seq(z3.mkIntSort), z3.mkIntSort)
          context.decls += (sym -> func)
        case _: ClockType =>
          // Ex: (declare-fun z1 (Int) Real)
          val symNameEntry = IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(f,template.sort)
          val sym = z3.mkStringSymbol(symNameEntry)
          val func = z3.mkFuncDecl(sym, Seq(z3.mkIntSort), z3.mkRealSort)
          context.decls += (sym -> func)

        case _ => println("Type %s not supported".format(f.aType.getClass.getName))
      }
    }
  }

  /**
   * For each location, declares a predicate over (k, tdel) and appends an assertion that it equals
   * "the location recorder at step k holds this location's number, and every invariant expression
   * holds". Text is only appended to smtStr, so the caller must push the buffer. The caller pushes
   * it before the transitions are emitted, because guard predicates call these location
   * predicates.
   */
  private def emitLocations(smtContext: SmtContext, spec : TemplateWithContext, smtStr : mutable.StringBuilder) = {
    val z3 = smtContext.z3Context
    spec.locationMap.foreach { case(locName,context) =>
      // Ex: (declare-fun location_A ((k Int) (tdel Real)) Bool)
      val sym = z3.mkStringSymbol(IncrementalTestCaseGenerator.locationPredicateName(locName,spec.sort))
      val func = z3.mkFuncDecl(sym, Seq(z3.mkIntSort, z3.mkRealSort), z3.mkBoolSort)
      smtContext.decls += (sym -> func)

      // Ex: (assert (forall ((k Int) (tdel Real))
      //                (= (location_A k tdel)
      //                   (and
      //                        (= (location 2) 5)
      //                        <invariant>
      //                   )
      //                ) ))
      smtStr.append("; Invariant for location %s\n".format(sym.toString))
      smtStr.append("(assert (forall ((k Int) (tdel Real)) (= (%s k tdel)\n".format(sym.toString))
      smtStr.append("\t(and \n")
      // For a location numbered 5, this line reads "(= (<location recorder> k) 5)", tying the
      // predicate to the step's recorded location.
      smtStr.append("\t\t(= (%s %s) %s)\n".format(IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort),"k",context.number))
      context.invariant.foreach(e => smtStr.append("\t\t%s\n".format(e.toString)))

      smtStr.append("\t)\n")
      smtStr.append(")))\n")
    }
  }

  /**
   * Emits one guard predicate and one update predicate per transition, both over (k, tdel). The
   * guard holds when the source location predicate holds at (k, tdel), all guard expressions hold,
   * and the action recorder at k equals the action's id from m_actionMap. The update fixes the
   * location at k+1 to the target's number, asserts the update expressions, and records the
   * transition number at step k. Names carry the transition number and the template sort, so spec
   * and mutant predicates stay apart when their sorts differ.
   */
  private def emitTransitions(smtContext: SmtContext, spec: TemplateWithContext) = {
    // Ex: (declare-fun transition_A (Int Int) Bool)
    //     (assert (forall ((k Int) (tdel Real))
    //          (= (transition_A 0 tdel)
    //             (and
    //                  (location_A 0 tdel)
    //                  <guard>
    //                  (= (action 1) 2)
    //             )
    //     ) ) )
    var smtStr = new mutable.StringBuilder()
    val z3 = smtContext.z3Context
    // Split the transitions into batches of 500.
    var cntr = 0
    // Batches are numbered from 1 and only label the push messages.
    var deliveryCntr = 1

    spec.transitionMap.foreach { case (trNumber,context) =>
      cntr += 1

      // guard
      // Ex: (declare-fun guard_t_1_B (Int Real) Bool)
      val gsym = z3.mkStringSymbol("guard_t_%s_%s".format(trNumber,spec.sort))
      val gfunc = z3.mkFuncDecl(gsym, Seq(z3.mkIntSort, z3.mkRealSort), z3.mkBoolSort)
      smtContext.decls += (gsym -> gfunc)

      smtStr.append("; Transition %s_%s\n".format(trNumber,spec.sort))
      smtStr.append("(assert (forall ((k Int) (tdel Real)) (= (%s k tdel)\n".format(gsym.toString))
      smtStr.append("\t(and \n")
      smtStr.append("\t\t(%s %s %s)\n".format(IncrementalTestCaseGenerator.locationPredicateName(context.transition.source.name,spec.sort),"k","tdel"))
      context.guard.foreach(e => smtStr.append("\t\t%s\n".format(e.toString)))
      val actionVarName = IncrementalTestCaseGenerator.actionRecorderVariable
      // Ex: (= (action 3) 2)
      smtStr.append("\t\t(= (%s %s) %s)\n".format(actionVarName,"k",m_actionMap(context.action._1)))
      smtStr.append("\t)\n")
      smtStr.append(")))\n")
      // update
      // Ex: (declare-fun update_t_1_B (Int Real) Bool)
      val usym = z3.mkStringSymbol("update_t_%s_%s".format(trNumber,spec.sort))
      val ufunc = z3.mkFuncDecl(usym, Seq(z3.mkIntSort, z3.mkRealSort), z3.mkBoolSort)
      smtContext.decls += (usym -> ufunc)

      smtStr.append("(assert (forall ((k Int) (tdel Real)) (= (%s k tdel)\n".format(usym.toString))
      smtStr.append("\t(and \n")
      // Ex: (= (location 4) 2)
      smtStr.append("\t\t(= (%s %s) %s)\n".format(IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort),"(+ k 1)",spec.locationMap(context.transition.target.name).number))
      context.update.foreach(e => smtStr.append("\t\t%s\n".format(e.toString)))

      val transVarName = IncrementalTestCaseGenerator.transitionRecorderVariable(spec.sort)
      // Ex: (= (transition 3) 3)
      smtStr.append("\t\t(= (%s %s) %s)\n".format(transVarName,"k",trNumber))

      smtStr.append("\t)\n")
      smtStr.append(")))\n")

      // Each batch of 500 transitions is parsed and pushed on its own. For 1200 transitions, this
      // pushes batches of 500 and 500 here and a last batch of 200 below. pushOnSmt clears the
      // buffer on success, so with exactly 1000 transitions the buffer is empty at the end and no
      // last batch is sent.
      if ( cntr >= 500 ) {
        pushOnSmt(smtContext, smtStr, "transitions (%s) batch %s".format(spec.sort,deliveryCntr))
        deliveryCntr += 1
        cntr = 0
      }
    }

    if ( smtStr.length > 0 ) {
      pushOnSmt(smtContext, smtStr, "transitions (%s) last batch".format(spec.sort))
    }
  }

  /**
   * Defines accept(k) as "solLength equals k and the mutant's location at step k is one of its
   * accepting locations". A location whose accepting flag is undefined counts as not accepting. If
   * the mutant has no accepting location, the or block is left out and accept(k) reduces to
   * solLength = k.
   */
  private def emitAccept(context: SmtContext, mutant : TemplateWithContext, smtStr : mutable.StringBuilder) = {
    // Ex: (assert (forall ((k Int))
    //                (accept k) = and( (= solLength k) (or( (= (location_l 3) 3) (= (location_l 3) 10) )  )
    //              )
    // )
    val z3 = context.z3Context
    val accSym = z3.mkStringSymbol("accept")
    val accFunc = z3.mkFuncDecl(accSym, Seq(z3.mkIntSort), z3.mkBoolSort)
    context.decls += (accSym -> accFunc)
    val locVarName = IncrementalTestCaseGenerator.locationRecorderVariable(mutant.sort)
    val accLocs = mutant.locationMap.filter{ case(_,loc) => loc.location.accepting.getOrElse(false) == true }
    smtStr.append("(assert (forall ((k Int)) (= (%s k)\n".format(accSym.toString))
    smtStr.append("\t(and\n")
    smtStr.append("\t\t(= solLength k)\n")
    // Ex: (or ( (= (location_l 3) 3) (= (location_l 3) 10)) )
    val accStates = new mutable.StringBuilder()
    accLocs.foreach{ case(_,loc) => accStates.append("\t\t\t(= (%s k) %s)\n".format(locVarName,loc.number)) }
    if ( accStates.length > 0 ) {
      smtStr.append("\t\t(or \n")
      smtStr.append(accStates.toString)
      smtStr.append("\t\t)\n")
    }
    smtStr.append("\t)\n")
    smtStr.append(")))\n")
  }

  /**
   * Builds and pushes the complete static encoding, and may only run on a context at depth 0.
   * First it declares the shared recorders: solLength, the time delay, the action, and a location
   * and a transition recorder for each sort. Then come the globals of both templates. Locations
   * are pushed before transitions because guard predicates refer to location predicates. Accept
   * needs only the mutant's location recorder. Initial values are fixed at step 1, so traces are
   * counted from 1; for that reason boundedLanguageInclusion raises the depth to 1 right after
   * this call.
   */
  private def pushLangInclInitialState(context:SmtContext,spec : TemplateWithContext,mutant : TemplateWithContext) = {
    val z3 = context.z3Context
    require(context.currentDepth == 0 )

    val solLengthSym = z3.mkStringSymbol("solLength")
    val solLengthConst = z3.mkFuncDecl(solLengthSym, Nil, z3.mkIntSort)
    context.decls += (solLengthSym -> solLengthConst)

    val tdelSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.timeDelayRecorderVariable)
    val tdelFun = z3.mkFuncDecl(tdelSym, Seq(z3.mkIntSort), z3.mkRealSort)
    context.decls += (tdelSym -> tdelFun)

    val actSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.actionRecorderVariable)
    val actFun = z3.mkFuncDecl(actSym, Seq(z3.mkIntSort), z3.mkIntSort)
    context.decls += (actSym -> actFun)

    val locISym = z3.mkStringSymbol(IncrementalTestCaseGenerator.locationRecorderVariable(mutant.sort))
    val locIFun = z3.mkFuncDecl(locISym, Seq(z3.mkIntSort), z3.mkIntSort)
    context.decls += (locISym -> locIFun)
    val locSSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.locationRecorderVariable(spec.sort))
    val locSFun = z3.mkFuncDecl(locSSym, Seq(z3.mkIntSort), z3.mkIntSort)
    context.decls += (locSSym -> locSFun)

    val transISym = z3.mkStringSymbol(IncrementalTestCaseGenerator.transitionRecorderVariable(mutant.sort))
    val transIFunc = z3.mkFuncDecl(transISym, Seq(z3.mkIntSort), z3.mkIntSort)
    context.decls += (transISym -> transIFunc)
    val transSSym = z3.mkStringSymbol(IncrementalTestCaseGenerator.transitionRecorderVariable(spec.sort))
    val transSFunc = z3.mkFuncDecl(transSSym, Seq(z3.mkIntSort), z3.mkIntSort)
    context.decls += (transSSym -> transSFunc)

    emitGlobalVariables(context,mutant)
    emitGlobalVariables(context,spec)

    var smtStr = new mutable.StringBuilder()
    emitLocations(context, spec, smtStr)
    pushOnSmt(context, smtStr, "locations spec")
    emitLocations(context, mutant, smtStr)
    pushOnSmt(context, smtStr, "locations mutant")
    emitTransitions(context, spec)
    emitTransitions(context, mutant)
    emitAccept(context, mutant, smtStr)
    pushOnSmt(context, smtStr, "accept")

    smtStr.append("; initial values for the specification \n")
    // Ex: (assert (= (location_l 1) 0))
    smtStr.append("(assert (= (%s 1) %s)) \n".format(locSSym.toString(), spec.locationMap(spec.template.init).number))
    spec.clockList.foreach( c =>
      // Ex: (assert (= (z_(l,1) 1) 0 ))
      smtStr.append("(assert (= (%s 1) 0)) \n".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(c, spec.sort)))
    )
    
    smtStr.append("\n\n")
    smtStr.append("; initial values for the implementation \n")
    smtStr.append("(assert (= (%s 1) %s)) \n".format(locISym.toString(), mutant.locationMap(mutant.template.init).number))
    mutant.clockList.foreach( c =>
      // Ex: (assert (= (z_(A,B) 1) 0 ))
      smtStr.append("(assert (= (%s 1) 0)) \n".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(c, mutant.sort)))
    )
    smtStr.append("\n\n")

    val initSmt = smtStr.toString
    // The initial-value text is asserted directly, without going through pushOnSmt. If it is
    // unsatisfiable together with everything pushed before, a RuntimeException stops the
    // construction.
    context.z3Solver.assertCnstr(z3.parseSMTLIB2String(initSmt,context.sorts,context.decls))
    if ( context.z3Solver.check.get == true ) {
      context.z3Solver.push()
      Logger.logTime("Push of initial cond")
    } else {
      throw new RuntimeException("Cannot push initial state.")
    }
  }

  /**
   * Parses the buffered SMT text against the declarations collected so far, asserts it, and checks
   * satisfiability. On sat it sets a backtracking point, logs msg and empties the buffer, so the
   * same builder can be reused for the next section. On unsat it throws and leaves the buffer
   * untouched. Any symbol the text uses must already be in context.decls.
   */
  private def pushOnSmt(context : SmtContext, input : mutable.StringBuilder, msg : String) = {
    val z3 = context.z3Context
    val initSmt = input.toString
    context.z3Solver.assertCnstr(z3.parseSMTLIB2String(initSmt,context.sorts,context.decls))
    if ( context.z3Solver.check.get == true ) {
      context.z3Solver.push()
      Logger.logTime(msg)
      input.clear()
    } else {
      throw new RuntimeException("Cannot push %s.".format(msg))
    }
  }

  //-----------------------------------------------------------------------------------------------

  // depth -- the depth at which we are looking for counterexamples
  // spec/mutant
  private def getAssertion(depth:Int, spec : TemplateWithContext, mutant :TemplateWithContext) : Option[String] = {
    // Check if there is potential for a new trace. We need a a) delay and b) a send transition in the with label potential
    val outputActionsOfMutant = mutant.transitionMap.filter( t => t._2.action._2.contains("!") == true )
    // Only mutant transitions whose action label contains "!" are considered; with none, there is
    // no query for this depth. Otherwise, for depth d, the query asserts four things: the delay at
    // d is non-negative; accept(d+1) holds, so the trace ends at d+1 in an accepting mutant
    // location; some output transition's guard and update both hold at (d, delay d); and no spec
    // guard holds at that same step and delay. Because each guard pins the action at step d, the
    // last part says that the spec cannot take the mutant's action from its current location.
    if ( outputActionsOfMutant.size == 0 ) {
      None
    } else {
      // Is there a counter example of size 'depth' ?
      val smtStr = new StringBuilder()
      val tdelVarName = IncrementalTestCaseGenerator.timeDelayRecorderVariable
      smtStr.append("; time delay needs to be positive \n")
      smtStr.append("(assert (>= (%s %s) 0))\n".format(tdelVarName, depth) )
      smtStr.append("; Make one step in the implementation but not in the spec\n")
      smtStr.append("(assert (and\n")
      smtStr.append("\t(accept %s)\n".format(depth+1) )
      smtStr.append("\t(or \n")
      outputActionsOfMutant.foreach{ t =>
        val guardPredicate = "guard_t_%s_%s ".format(t._1,mutant.sort)
        val updatePredicate = "update_t_%s_%s ".format(t._1,mutant.sort)
        // For depth 3 and mutant transition 7 this appends "(and (guard_t_7_<sort> 3 (<delay> 3))
        // (update_t_7_<sort> 3 (<delay> 3)))".
        smtStr.append( "\t\t" + "(and (%s %s (%s %s)) (%s %s (%s %s)))\n".format(guardPredicate,depth,tdelVarName,depth, updatePredicate,depth,tdelVarName,depth) )
      }

      smtStr.append("\t)\n")
      smtStr.append("\t(and\n")
      // No transition of the spec allows the mutant's action at step depth with that delay.
      spec.transitionMap.keys.foreach(n => smtStr.append("\t\t(not (guard_t_%s_%s %s (%s %s)))\n".format(n,spec.sort,depth,tdelVarName,depth)))
      smtStr.append("\t)\n")
      smtStr.append("        )\n")
      smtStr.append(")\n")
      Some(smtStr.toString())
    }
  }

  /**
   * Builds the constraint that moves both templates one step at depth d. The delay at d is
   * non-negative, one mutant transition fires (guard and update), and one spec transition fires.
   * Both guards fix the action recorder at d, so the two transitions must carry the same action
   * id. If a template has no transitions, its block is an empty or, which SMT-LIB reads as false,
   * so the step is unsatisfiable.
   */
  private def getStep(depth: Int, spec: TemplateWithContext, mutant: TemplateWithContext) : String = {
    val smtStr = new mutable.StringBuilder()
    val tdelVarName = IncrementalTestCaseGenerator.timeDelayRecorderVariable
    smtStr.append("; time delay needs to be positive \n")
    smtStr.append("(assert (>= (%s %s) 0))\n".format(tdelVarName, depth) )
    smtStr.append("; Make one step in the implementation and one in the spec\n")
    smtStr.append("(assert (and\n")
    smtStr.append("\t(or \n")
    // One or block per template: the mutant takes one of its transitions and the spec one of its
    // own; both guards fix (actions depth), so the two share the action.
    def anyTransition(t: TemplateWithContext) =
      t.transitionMap.keys.foreach(n => smtStr.append("\t\t(and (guard_t_%s_%s %s (%s %s)) (update_t_%s_%s %s (%s %s)))\n".format(n,t.sort,depth,tdelVarName,depth, n,t.sort,depth,tdelVarName,depth)))
    anyTransition(mutant)
    smtStr.append("\t)\n\t(or \n")
    anyTransition(spec)
    smtStr.append("\t)\n")
    smtStr.append("        )\n")
    smtStr.append(")\n")
    smtStr.toString
  }

  // Returns a triple. First element is true if the langauge inclusion check passed for all
  //    traces of length <= maxLength.
  // Second element is the maximal length checked.
  // Third is an option. If the first argument is false, then the option returns a counterexample.
  def boundedLanguageInclusion(maxDepth : Int) : (Boolean,Int,Option[LanguageInclusionCounterExample]) = {
    // A fresh context (depth 0) gets the initial encoding pushed, and the search starts at depth
    // 1. A context that already has progress resumes at its stored depth. For maxDepth 2 on a
    // fresh context: depth 1 does a query and a step, depth 2 does the same, and the loop ends
    // with depth 3, returning (true, 3, None). The second element is therefore one above the last
    // depth checked when the bound is reached.
    require(maxDepth > 0)

    // Push Initial condition
    if ( m_smtContext.currentDepth == 0 ) {
      pushLangInclInitialState(m_smtContext,m_spec,m_mutant)
      // Start Checking; a later call resumes at the depth where the last one stopped
      m_smtContext.currentDepth += 1
    }

    while ( m_smtContext.currentDepth <= maxDepth ) {
      var answer = false
      // We check only if the mutant has changed, otherwise we skip this part
      if ( m_smtContext.startCheckingAt <= m_smtContext.currentDepth ) {
        val assertion = getAssertion(m_smtContext.currentDepth,m_spec,m_mutant)
        if ( assertion.isDefined ) {
          val assertionString = assertion.get
          Logger.logTime("S -- Assertion(%s)".format(m_smtContext.currentDepth))
          m_smtContext.z3Solver.assertCnstr(m_smtContext.z3Context.parseSMTLIB2String(assertionString, m_smtContext.sorts, m_smtContext.decls))
          answer = m_smtContext.z3Solver.check.get
          Logger.logTime("C -- Assertion(%s)".format(m_smtContext.currentDepth))
          if ( answer == false )
            // An unsat query is removed by popping back to the last push, which leaves the solver
            // as it was before the query. A sat query is not popped, and its model is read for the
            // counterexample.
            m_smtContext.z3Solver.pop()
        }
      }

      if ( answer == true ) {
        // m_spec(stack) Contains a counterexample to language equivalence
        return (false,m_smtContext.currentDepth,Some(LanguageInclusionCounterExample(this, m_smtContext.z3Solver.checkAndGetModel()._2)))
      } else {
        // Next step
        val step = getStep(m_smtContext.currentDepth,m_spec,m_mutant)
        Logger.logTime("S -- Step(%s)".format(m_smtContext.currentDepth))
        m_smtContext.z3Solver.assertCnstr(m_smtContext.z3Context.parseSMTLIB2String(step, m_smtContext.sorts, m_smtContext.decls))
        // If the joint step is unsatisfiable, no common trace reaches depth d+1, so no deeper
        // counterexample can exist. The search then reports success at the current depth without
        // going further.
        if ( m_smtContext.z3Solver.check.get == false )
          return (true,m_smtContext.currentDepth,None)
        else {
          Logger.logTime("C -- Step(%s)".format(m_smtContext.currentDepth))
          // Each successful step gets its own backtracking point. The next query's pop then
          // removes only that query and keeps the step.
          m_smtContext.z3Solver.push()
          m_smtContext.currentDepth += 1
        }
      }
    }

    (true,m_smtContext.currentDepth,None)
  }
  

  // Textual name of an I/O action, used to match actions of both templates
  private def actionString(input : (Channel,Option[String],Option[Int]) ) : String = {
    "%s_%s_%s".format(input._1.name,input._3.getOrElse(""),input._2.getOrElse(""))
  }

  /**
   * Maps each long product-location name to a number from 1 upward, in the order the names are
   * first seen; it is shared by all computeNewMutant calls on this checker.
   */
  private val m_locationMap = new mutable.LinkedHashMap[String,Int]()

  /**
   * The long name joins both locations' names (locationName if set, else name) with an underscore.
   * With short names on, a new pair gets the next number and a known pair gets its existing one.
   * For example, the first pair seen returns "1" and a second, different pair returns "2". The
   * same pair always maps to the same name, and computeNewMutant relies on this to find product
   * locations again.
   */
  private def getLocationName(a : Location, b : Location) : String = {
    val longName = "%s_%s".format(a.locationName.getOrElse(a.name),b.locationName.getOrElse(b.name))

    if ( m_useShortNames == true ) {
      if ( m_locationMap.contains(longName) == false )
        m_locationMap += (longName -> (m_locationMap.size + 1))

      m_locationMap(longName).toString
    } else {
      longName
    }
  }

  /**
   * All of a's symbols go into result. Symbols of b go in only if that name is not yet defined, so
   * a shared clock or variable appears once, in a's version. Returns the names from b that were
   * skipped; computeNewMutant does not use them.
   */
  private def mergeAndAddDeclarations(a : SymbolTable, b: SymbolTable, result : SymbolTable) : mutable.HashSet[String] = {
    val dupes = new mutable.HashSet[String]()
    a.getSymbols.foreach { case(n) => result.add(n) }
    b.getSymbols.foreach { case(n) =>
      if ( result.isDefined(n.name) == true ) {
        dupes += n.name
      } else {
        result.add(n)
      }
    }
    dupes
  }

  /**
   * Fixed to true, so getLocationName always returns numeric names.
   */
  private val m_useShortNames = true

  /**
   * Combines accepting flags. When both are defined the result is their conjunction: Some(true)
   * with Some(false) gives Some(false). When only one is defined, that one is returned, so
   * Some(true) with None gives Some(true). When neither is defined, the result is None.
   */
  private def getAccepting(a : Location, b : Location) : Option[Boolean] = {
    if ( a.accepting.isDefined == true && b.accepting.isDefined == true )
      Some(a.accepting.get && b.accepting.get)
    else if ( a.accepting.isDefined == true )
      a.accepting
    else if ( b.accepting.isDefined == true )
      b.accepting
    else
      None
  }

  /**
   * Creates the product location inside scope. Its invariant is the conjunction of both
   * invariants, cloned into the new location, or the one invariant that exists. The require calls
   * reject location-local symbols, because cloned expressions keep their names and could no longer
   * resolve them.
   */
  private def joinLocations(scope : Template, loc1 : Location, loc2 : Location) : Location = {
    val name = getLocationName(loc1,loc2)
    val result = Location(name,scope)
    result.accepting = getAccepting(loc1,loc2)

    require(loc1.symbols.size == 0) // There should be no local variables (otherwise name mismatch
    require(loc2.symbols.size == 0)

    result.invariant = if ( loc1.invariant.isDefined == true && loc2.invariant.isDefined == true ) {
      // && the invariants
      Some( BinOp("&&", loc1.invariant.get.clone(result), loc2.invariant.get.clone(result)) )
    } else if ( loc1.invariant.isDefined == true ) {
      Some( loc1.invariant.get.clone(result) )
    } else if ( loc2.invariant.isDefined == true ) {
      Some( loc2.invariant.get.clone(result) )
    } else {
      None
    }

    result
  }

  /**
   * Adds the product of loc1 and loc2 only if its name is new. Only in that case is f run, which
   * the callers use to queue the pair for exploration, so each pair is explored once and the
   * worklist runs dry. When the name exists, the stored location is returned with false, and the x
   * and y just set on the new location are dropped along with it.
   */
  private def joinAndAddLocations(t : Template,
                          loc1 : Location,
                          loc2 : Location,
                          x : Option[String],
                          y : Option[String],
                          f : () => Unit ) : Tuple2[Location,Boolean] = {
    val result = joinLocations(t,loc1,loc2)
    result.x = x
    result.y = y
    if (t.locations.contains(result.name) == false ) {
      t.locations += (result.name -> result)
      f()
      (result,true)
    } else {
      (t.locations(result.name),false)
    }
  }

  /**
   * Builds the product transition from startLoc to targetLoc. The synchronisation is cloned from
   * transitionA only, and the guard is the conjunction of both guards. When both sides have
   * assignments, the new ExpressionList holds A's assignment followed by B's, so A's effects are
   * listed first. Every expression is cloned into the new transition.
   */
  private def joinTransitions(startLoc : Location, targetLoc : Location, scope : Template, transitionA : Transition, transitionB : Transition, switchToOutputs : Boolean) : Transition = {
    val result = Transition(startLoc,targetLoc,scope)

    require(transitionA.symbols.size == 0) // There should be no local variables (otherwise name mismatch
    require(transitionB.symbols.size == 0)

    result.synchronisation = transitionA.synchronisation.map ( s => s.clone(result) )

    result.guard = if ( transitionA.guard.isDefined == true && transitionB.guard.isDefined == true ) {
      // && the guards
      Some( BinOp("&&", transitionA.guard.get.clone(result), transitionB.guard.get.clone(result)) )
    } else if ( transitionA.guard.isDefined == true ) {
      Some( transitionA.guard.get.clone(result) )
    } else if ( transitionB.guard.isDefined == true ) {
      Some( transitionB.guard.get.clone(result) )
    } else {
      None
    }

    result.assignment = if ( transitionA.assignment.isDefined == true && transitionB.assignment.isDefined == true ) {
      // concatenate the assignments
      val eList = new ExpressionList()
      transitionA.assignment.foreach( e => eList.expressions += e.clone(result) )
      transitionB.assignment.foreach( e => eList.expressions += e.clone(result) )
      Some( eList)
    } else if ( transitionA.assignment.isDefined == true ) {
      transitionA.assignment.map( a => a.clone(result) )
    } else if ( transitionB.assignment.isDefined == true ) {
      (transitionB.assignment.map( a => a.clone(result) ))
    } else
      None

    result
  }

  /**
   * Builds the synchronous product of templates a and b by exploring reachable pairs of locations,
   * starting from the pair of initial locations. The require calls demand a common parent scope,
   * templates without parameters, and identical alphabets under actionString, so every action must
   * synchronise. Working on clones leaves a and b untouched. For each pair explored, the outgoing
   * transitions of both sides are grouped by action. Every A transition is then paired with every
   * B transition of the same action. An action present on only one side at that pair gives no
   * product transition.
   */
  def computeNewMutant(prodName : String,
                       a : Template, ioA : mutable.ListBuffer[(Channel,Option[String],Option[Int])],
                       b : Template, ioB : mutable.ListBuffer[(Channel,Option[String],Option[Int])]) : Template = {
    require( a.getParentScope.get == b.getParentScope.get )
    require( a.parameters.getList.size == 0 ) // I want to make sure that no template is instantiated
    require( b.parameters.getList.size == 0 )

    var result = new Template(prodName,a.getParentScope.get)
    val aClone = a.clone(a.getParentScope.get)
    val bClone = b.clone(b.getParentScope.get)

    // Note: This projects out the common clocks
    mergeAndAddDeclarations(aClone.declarations, bClone.declarations, result.declarations)

    //----------------------------------------------------------------------------------------------------------
    // Get the alphabet

    val actionsA = ioA.foldLeft(new mutable.HashSet[String]()){ case(acc, t) => acc += actionString(t); acc }
    val actionsB = ioB.foldLeft(new mutable.HashSet[String]()){ case(acc, t) => acc += actionString(t); acc }
    val syncingActions = actionsA.intersect(actionsB)
    val nonSyncingA = actionsA -- syncingActions
    val nonSyncingB = actionsB -- syncingActions

    require(nonSyncingA.size == 0 )
    require(nonSyncingB.size == 0 )

    //----------------------------------------------------------------------------------------------------------
    // Add Locations

    val initCloneA = aClone.locations(aClone.init)
    val initCloneB = bClone.locations(bClone.init)
    // The initial product location is added directly and queued in toExplore below, instead of
    // going through joinAndAddLocations.
    val initLocName = getLocationName(initCloneA,initCloneB)
    // The initial product location goes in directly, at coordinates "0", "0". Its name comes from
    // the same getLocationName call used below, so the lookup of startLoc finds it.
    val initLoc = Location(initLocName,result)
    initLoc.accepting = getAccepting(initCloneA,initCloneB)
    initLoc.x = Some("0")
    initLoc.y = Some("0")
    result.init = initLocName

    result.locations += (initLocName -> initLoc)

    //----------------------------------------------------------------------------------------------------------
    // Main Loop
    val toExplore = new mutable.ListBuffer[(Location,Location)]()
    toExplore += Tuple2(aClone.locations(aClone.init), bClone.locations(bClone.init) )
    while ( toExplore.size > 0 ) {
      // Pairs are taken from the front, giving breadth-first order. Every queued pair was added to
      // result under its getLocationName name before being queued, so the lookup on the next line
      // succeeds.
      val (stateA,stateB) = toExplore.remove(0)

      val startLoc = result.locations(getLocationName(stateA,stateB))

      //--------------------------------------------------------------------------------------------------------
      // Split Local Transitions
      val outgoingA = Template.getOutgoingTransitions(aClone,stateA)
      val outgoingB = Template.getOutgoingTransitions(bClone,stateB)

      val syncingTransitions = new mutable.LinkedHashMap[String,Tuple2[mutable.ListBuffer[Transition],mutable.ListBuffer[Transition]]]()

      // Iterate over all transitions
      val transitionIterator = new Iterator[Tuple2[Boolean,Transition]] {
        private val aIterator = outgoingA.iterator
        private val bIterator = outgoingB.iterator
        private var fromA = true

        // Yields all of A's outgoing transitions, tagged true, and then all of B's, tagged false.
        // The tag is what sorts each transition into the A or B list below.
        def hasNext() : Boolean = (aIterator.hasNext || bIterator.hasNext)

        def next() : (Boolean,Transition) = {
          if (aIterator.hasNext)
            (true,aIterator.next())
          else
            (false,bIterator.next())
        }
      }

      transitionIterator.foreach{ case (isFromA,transition) =>
        val action = actionString(Transition.getActionSym(transition))
        if (nonSyncingA.contains(action) == true ) {
          val (location,_) = joinAndAddLocations(result,transition.target,stateB,transition.target.x,transition.target.y,
            () => toExplore += Tuple2(transition.target, stateB))
          val newTrans = Transition(transition,result,Some(startLoc),Some(location))
          result.transitions += newTrans
        } else if ( nonSyncingB.contains(action) == true ) {
          val (location,_) = joinAndAddLocations(result,stateA,transition.target,transition.target.x,transition.target.y,
            () => toExplore += Tuple2(stateA, transition.target) )
          val newTrans = Transition(transition,result,Some(startLoc),Some(location))
          result.transitions += newTrans
        } else {
          if (syncingActions.contains(action) == false ) {
            // An action outside both alphabets cannot be matched, and stops the construction.
            throw new UnsupportedOperationException(
              "Internal error. Action %s supposed to synchronize.\n Alphabets: nonSA: %s nonSB %s sync %s".format(action,
                nonSyncingA.mkString(", "),
                nonSyncingB.mkString(", "),
                syncingActions.mkString(", ")))
          }

          require(syncingActions.contains(action))
          if (syncingTransitions.contains(action) == false)
            syncingTransitions += (action -> (new mutable.ListBuffer[Transition](),new mutable.ListBuffer[Transition]()))

          if ( isFromA == true ) syncingTransitions(action)._1 += transition else syncingTransitions(action)._2 += transition
        }
      }

      //------------------------------------------------------------------------------------------------------
      // Compute Product of synchronising transitions
      syncingTransitions.foreach { case(action,(syncListA,syncListB)) =>
        // Each combination of an A and a B transition for the same action becomes one product
        // transition. With 2 A and 3 B transitions on an action, this gives 6 transitions. The
        // target pair is queued only the first time it appears.
        if (syncListA.size >= 1 && syncListB.size >= 1) {
          syncListA.foreach { transA =>
            syncListB.foreach { transB =>
              val (location,_) = joinAndAddLocations(result,transA.target,transB.target,transA.target.x,transB.target.y,
                () => toExplore += Tuple2(transA.target,transB.target))
              val newTrans = joinTransitions(startLoc,location,result,transA,transB,false)
              result.transitions += newTrans
            }
          }
        }
      }
    }

    result
  }
  //-----------------------------------------------------------------------------------------------

  def updateMutant(counterExample : Template) = {
    // Refines the mutant with a counterexample template. The counterexample is negated over the
    // mutant's alphabet, and the product of the current mutant and that negation becomes the new
    // mutant. Both operands use that same alphabet, which meets computeNewMutant's equal-alphabet
    // requirement. The counter gives each refinement a distinct name: Mutant_1, then Mutant_2. The
    // old solver encoding no longer matches the new mutant, so the old context is finalized and
    // replaced. The new one records the depth already reached, and the next
    // boundedLanguageInclusion call skips queries below it.
    val alphabet = Template.getIO(m_mutant.template)

    // Update mutant
    m_mutantRefineCounter += 1
    Logger.logTime("Negating Counter Example")
    val negatedCounterExample = GraphOps.negate(counterExample,alphabet)
    Logger.logTime("Calculating new mutant")
    val newMutant = computeNewMutant("Mutant_%s".format(m_mutantRefineCounter),
      m_mutant.template,alphabet,
      negatedCounterExample,alphabet)
    m_mutant = new TemplateWithContext("I",newMutant)
    Logger.logTime("New Mutant Ready.")
    val logMsg = "%s transitions, %s locations".format(m_mutant.transitionMap.size,m_mutant.locationMap.size)
    Logger.log("New Mutant",logMsg)

    //-------------------------------------------------------------------------------
    // Update Smt Context: a new Smt context is instantiated, checking resumes at the current depth
    val newSmtContext = new SmtContext()
    newSmtContext.startCheckingAt = m_smtContext.currentDepth
    m_smtContext.finalize()
    m_smtContext = newSmtContext
  }

  /**
   * Counts refinements; used only to name the mutants built by updateMutant.
   */
  private var m_mutantRefineCounter = 0
}
