/*
 * Turns a Z3 model that witnesses a failed language inclusion into a counterexample, then rebuilds
 * it as a new automaton. The companion `apply` reads the solution length `solLength` and six model
 * arrays, converts each array entry from a number into a location, transition, action or delay,
 * and orders them by index. The class pairs each specification step with the matching mutant step.
 * `getTemplate` then creates one location per distinct pair of locations and one transition per
 * paired step, prefixing specification variables with `S_` and mutant variables with `M_`. A final
 * transition leads from the last paired location to an accepting location, and self loops can be
 * added afterwards.
 */
package main.scala.incrementalTCG.tcg

import scala.Array.canBuildFrom
import scala.Array.fallbackCanBuildFrom
import scala.collection.mutable.HashSet
import scala.collection.mutable.LinkedHashMap
import scala.collection.mutable.ListBuffer
import z3.scala.Z3AST
import z3.scala.Z3Model
import main.scala.incrementalTCG.main.TcgUtils
import main.scala.incrementalTCG.ast.BinOp
import main.scala.incrementalTCG.ast.IdentifierExpression
import main.scala.incrementalTCG.ast.LiteralExpression
import main.scala.incrementalTCG.ast.ClockType
import main.scala.incrementalTCG.ast.Expression
import main.scala.incrementalTCG.ast.ExpressionList
import main.scala.incrementalTCG.ast.ExpressionVisitor
import main.scala.incrementalTCG.ast.Location
import main.scala.incrementalTCG.ast.Scope
import main.scala.incrementalTCG.ast.Symbol
import main.scala.incrementalTCG.ast.Template
import main.scala.incrementalTCG.ast.Transition
import main.scala.incrementalTCG.ast.UnOpFront
import main.scala.incrementalTCG.ast.Variable
import main.scala.incrementalTCG.ast.operation.GraphOps

/**
 * Factory side: the array names it reads from the model are fixed strings, and any array or
 * constant not named here is ignored.
 */
object LanguageInclusionCounterExample {
  /**
   * `addLocations` creates the accepting location under this name, and `addLastTransition` looks
   * it up by the same name, so both must keep using this constant.
   */
  val acceptStateName = "acceptCounterExample"

  /**
   * Convert an array entry within the z3 model into a tuple of index and int value.
   */
  private def walkIntAst[X](newElemCallback: Int => X)(ast: (Seq[Z3AST], Z3AST)): (Int, X) =
    ast match {
      // The first argument of the array entry is its index; the value is parsed with `toInt`, so a
      // value that is not an integer throws `NumberFormatException` rather than the exception that
      // `apply` catches.
      case (a, b) => (a.head.toString().toInt, newElemCallback(b.toString().toInt))
    }

  /**
   * Convert an array entry within the z3 model into a tuple of index and double value.
   */
  private def walkDoubleAst[X](newElemCallback: Double => X)(ast: (Seq[Z3AST], Z3AST)): (Int, X) =
    ast match {
      case (a, b) => (a.head.toString().toInt, newElemCallback(TcgUtils.convertToDouble(b.toString())))
    }

  /**
   * Map an int to the matching location definition.
   */
  private def intToLocation(template: TemplateWithContext)(locNum: Int): LocationContext = {
    // Linear search over all locations, where the first location with the number wins; an unknown
    // number throws `UnsupportedOperationException`, which makes `apply` print the model before
    // rethrowing.
    for (elem <- template.locationMap)
      if (elem._2.number == locNum)
        return elem._2
    throw new UnsupportedOperationException("Internal error. Counterexample does contain unkown location number %s.".format(locNum))
  }

  /**
   * Map an int to the matching transition definition.
   */
  private def intToTransition(template: TemplateWithContext)(transNum: Int): TransitionContext = {
    // Same search as `intToLocation`, but over the transition map, comparing each transition's
    // number.
    for (elem <- template.transitionMap)
      if (elem._2.number == transNum)
        return elem._2
    throw new UnsupportedOperationException("Internal error. Counterexample does contain unkown location number %s.".format(transNum))
  }

  /**
   * Combine action name with its number.
   */
  private def intToActionName(actionMap: LinkedHashMap[String, Int])(transNum: Int): (String, Int) = {
    // Looks up the action whose number equals the value and keeps the number next to the name,
    // e.g. value 3 with an entry "a" -> 3 gives ("a", 3).
    for (f <- actionMap)
      if (f._2 == transNum)
        return (f._1, transNum)
    throw new UnsupportedOperationException("Internal error. Counterexample does contain unkown action number %s.".format(transNum))
  }

  /**
   * Put the elements in order of their index, starting at startValue.
   * Gaps and missing elements up to length are filled with nullValue.
   */
  private def checkSequencing[T](startValue: Int, length: Int, input: Seq[(Int, T)], nullValue: () => T): ListBuffer[T] = {
    val result = new ListBuffer[T]()
    for (elem <- input) {
      // Pads until the index of the current entry lines up with the buffer size; this assumes
      // entries arrive in ascending index order. Example: start 1, length 4, input (1,a),(3,b)
      // gives a, fill, b, fill.
      while (elem._1 - startValue != result.size) {
        result.append(nullValue())
      }
      result.append(elem._2)
    }
    // Fills trailing positions up to `length`; entries past `length` are kept, not cut off.
    while (length > result.size)
      result.append(nullValue())
    result
  }

  /**
   * Construct a counter example from the current model within the z3 solver.
   */
  private[tcg] def apply(checker: LanguageInclusionChecker, model: Z3Model): LanguageInclusionCounterExample = {
    var locationsSpec: Seq[LocationContext] = ListBuffer[LocationContext]()
    var transitionsSpec: Seq[TransitionContext] = ListBuffer[TransitionContext]()
    var locationsMutant: Seq[LocationContext] = ListBuffer[LocationContext]()
    var transitionsMutant: Seq[TransitionContext] = ListBuffer[TransitionContext]()
    var actions: Seq[(String, Int)] = ListBuffer[(String, Int)]()
    var timeDelays: Seq[Double] = ListBuffer[Double]()

    // Takes the value of the model constant `solLength`; if several constants share that name, the
    // last one seen wins, and if there is none the result stays 0.
    val numberOfLocations = model.getModelConstantInterpretations.foldLeft[Int](0)((a, b) => b match {
      case (constDecl, ast) => if (constDecl.getName.toString() == "solLength") ast.toString.toInt else a
    })
    // This check runs before the try block, so a missing length is reported without printing the
    // model.
    if (numberOfLocations == 0)
      throw new UnsupportedOperationException("Internal error. Solution length not set by Z3.")

    try {
      // Each function interpretation is (declaration, explicit entries, default value); the
      // default value `nv` is what fills any index the model left out.
      for (f <- model.getModelFuncInterpretations) f match {
        case (funcDecl, ast, nv) =>
          funcDecl.getName.toString() match {
            case "locations_I" => {
              val context = checker.m_mutant
              val entries = ast.map(walkIntAst(intToLocation(context)) _)
              // With `solLength` 4 the mutant gets 4 locations and 3 transitions, the
              // specification 3 locations and 2 transitions, and the actions and delays 3 entries
              // each.
              locationsMutant = checkSequencing(1, numberOfLocations, entries,
                () => { intToLocation(context)(nv.toString().toInt) })
            }
            case "transitions_I" => {
              val context = checker.m_mutant
              val entries = ast.map(walkIntAst(intToTransition(context)) _)
              transitionsMutant = checkSequencing(1, numberOfLocations - 1, entries,
                () => { intToTransition(context)(nv.toString().toInt) })
            }
            case "locations_S" => {
              val context = checker.m_spec
              val entries = ast.map(walkIntAst(intToLocation(context)) _)
              // The specification path is one step shorter than the mutant path, which leaves the
              // mutant's last step without a partner.
              locationsSpec = checkSequencing(1, numberOfLocations - 1, entries,
                () => { intToLocation(context)(nv.toString().toInt) })
            }
            case "transitions_S" => {
              val context = checker.m_spec
              val entries = ast.map(walkIntAst(intToTransition(context)) _)
              // Two fewer transitions than `solLength`, matching the specification's shorter list
              // of locations.
              transitionsSpec = checkSequencing(1, numberOfLocations - 2, entries,
                () => { intToTransition(context)(nv.toString().toInt) })
            }
            case "actions" => {
              val actionMap = checker.m_actionMap
              val entries = ast.map(walkIntAst(intToActionName(actionMap)) _)
              actions = checkSequencing(1, numberOfLocations - 1, entries,
                () => { intToActionName(actionMap)(nv.toString().toInt) })
            }
            case "timeDelay" => {
              val entries = ast.map(walkDoubleAst(ic => ic) _)
              timeDelays = checkSequencing(1, numberOfLocations - 1, entries,
                () => { TcgUtils.convertToDouble(nv.toString()) })
            }
            case _ => /* Other definitions within model can be ignored. */
          }
      }
    } catch {
      // Prints only the six arrays this method decodes, to help find the number that did not
      // match, then rethrows the same exception.
      case e: UnsupportedOperationException => {
        println("Model:")
        for (f <- model.getModelFuncInterpretations) f match {
          case (funcDecl, ast, _) =>
            funcDecl.getName.toString() match {
              case "locations_I" => println("\tLocations I: " + ast.toString())
              case "transitions_I" => println("\tTransitions I: " + ast.toString())
              case "locations_S" => println("\tLocations S: " + ast.toString())
              case "transitions_S" => println("\tTransitions S: " + ast.toString())
              case "actions" => println("\tActions: " + ast.toString())
              case "timeDelay" => println("\tTimeDelay: " + ast.toString())
              case _ => /* Ignore */
            }
        }
        throw e
      }
    }
    // Any array that the model does not contain leaves its sequence empty instead of failing.
    new LanguageInclusionCounterExample(actions, timeDelays, locationsSpec, transitionsSpec,
      locationsMutant, transitionsMutant,
      checker.m_spec, checker.m_mutant)
  }
}

/**
 * This class stores a single counterexample that shows
 * that the language of the mutant is not included within
 * the language of the specification.
 *
 * @param	actionTrace			A list of actions.
 * @param	timeDelayTrace		Timestep before corresponding transition. Same length as actionTrace.
 * @param	locationsSpec		List of visited locations within the specification.
 * @param	transitionsSpec		List of used transitions within the specification.
 * @param locationsMutant		List of visited locations within the mutant.
 * @param	transitionsMutant 	List of used transitions within the mutant.
 * @param	spec				Reference to specification.
 * @param	mutant				Reference to mutant.
 */
class LanguageInclusionCounterExample(
  val actionTrace: Seq[(String, Int)],
  val timeDelayTrace: Seq[Double],
  val locationsSpec: Seq[LocationContext],
  val transitionsSpec: Seq[TransitionContext],
  val locationsMutant: Seq[LocationContext],
  val transitionsMutant: Seq[TransitionContext],
  val spec: TemplateWithContext,
  val mutant: TemplateWithContext) {
  /**
   * Each global variable is paired with the `sort` of the template that declares it, with
   * specification entries first.
   */
  val globalVariables = (spec.globalVariables.map((s) => (s, spec.sort)) ++
    mutant.globalVariables.map((m) => (m, mutant.sort)))

  /**
   * Lazy, so the clocks are filtered on first use only; the pattern match on `ClockType` keeps
   * entries whose type is a clock.
   */
  lazy val clockList: Seq[(Variable, String)] = (for (f <- globalVariables) yield f._1.aType match {
    case _: ClockType => f
    case _ => null
  }).filter(x => x != null)

  override def toString(): String = {
    /* Entries might be null. */
    "Counterexample:\n" +
      "\tactions: " + actionTrace.map(f => if (f == null) null else f._1).mkString(", ") + "\n" +
      "\tdelays: " + timeDelayTrace.mkString(", ") + "\n" +
      "Specification:\n" +
      "\tlocations: " + locationsSpec.map(x => if (x == null) null else x.number).mkString(", ") + "\n" +
      "\ttransitions: " + transitionsSpec.map(x => if (x == null) null else x.number).mkString(", ") + "\n" +
      "Mutant:\n" +
      "\tlocations: " + locationsMutant.map(x => if (x == null) null else x.number).mkString(", ") + "\n" +
      "\ttransitions: " + transitionsMutant.map(x => if (x == null) null else x.number).mkString(", ") + "\n"
  }

  /* Correctly combine the locations. */
  def locationIterator: Iterator[(LocationContext, LocationContext)] = new Iterator[(LocationContext, LocationContext)]() {
    private val specIt = locationsSpec.iterator
    private val mutIt = locationsMutant.iterator

    // Stops at the shorter list; because `apply` builds one fewer specification location, the last
    // mutant location is never paired.
    def hasNext() = specIt.hasNext && mutIt.hasNext
    def next() = (specIt.next, mutIt.next)
  }

  /* Correctly combine the transitions. */
  def transitionIterator: Iterator[(TransitionContext, TransitionContext)] = new Iterator[(TransitionContext, TransitionContext)]() {
    private val specIt = transitionsSpec.iterator
    private val mutIt = transitionsMutant.iterator

    // Likewise the last mutant transition has no partner here; `addLastTransition` handles it
    // separately.
    def hasNext() = specIt.hasNext && mutIt.hasNext
    def next() = (specIt.next, mutIt.next)
  }

  /**
   * Declare all global and local variables within the new automaton that are used within e.
   * Return a lookup that resolves a symbol name with its prefix in the new scope.
   */
  private def declareVariables(newScope: Scope, oldScope: Scope,
    e: Option[Expression], prefix: String => String): String => Option[Symbol] = {
    // Walks the expression and declares, in `newScope`, a renamed copy of every variable it
    // references.
    val visitor = new ExpressionVisitor() {
      override def visit(list: ExpressionList) = {
        for (x <- list.expressions) x.visit(this)
      }

      override def visit(id: IdentifierExpression) = {
        val variableSym = id.symbol.asInstanceOf[Variable]
        val name = variableSym.name
        // The prefix function receives the plain name, so a caller can choose the prefix per
        // symbol, as `addLastTransition` does.
        val newName = prefix(name) + name
        // Skips variables already declared under the new name, so sharing a variable between guard
        // and assignment declares it once.
        if (newScope.resolve(newName) == None) {
          /* Walk up until the scope that declares the variable and keep both scopes at the same level. */
          var origScope = oldScope
          var nScope = newScope
          // Example: a variable declared in the template scope and used in a location moves up one
          // level in both scopes and lands in the new template. This relies on `newScope` having
          // at least as many parents as `oldScope`, otherwise `.get` throws.
          while (origScope.resolveLocal(name) == None) {
            origScope = origScope.getParentScope.get
            nScope = nScope.getParentScope.get
          }

          // The clone is attached to the scope at the level matching the original declaration and
          // renamed, e.g. `x` becomes `S_x`.
          val cloned = variableSym.clone(nScope)
          cloned.name = newName

          nScope.addDefinition(cloned)
        }
      }

      override def visit(lit: LiteralExpression) =
        throw new UnsupportedOperationException
    }
    // With no expression nothing is declared, but a lookup is still returned for later cloning.
    if (e != None)
      e.get.visit(visitor)
    (symbolName: String) => newScope.resolve(prefix(symbolName) + symbolName)
  }

  /**
   * Fixed to false, so `getKey` always includes both location names.
   */
  val m_overapproximate = false

  /**
   * Key for a pair of locations, e.g. spec `A` and mutant `X` give "A_X"; with over-approximation
   * only "A" would be used, merging pairs that share a specification location.
   */
  private def getKey(specLoc: Location, mutLoc: Location) =
    if (m_overapproximate) {
      specLoc.name
    } else {
      "%s_%s".format(specLoc.name, mutLoc.name)
    }

  /**
   * Add all locations to the template and construct a mapping that provides
   * a unqiue name for each tuple containing two location names.
   */
  private def addLocations(t: Template): LinkedHashMap[String, String] = {
    val result = new LinkedHashMap[String, String]()
    var firstLocation = true
    var cntr = 1
    // Each distinct pair becomes one new location, so a path that revisits a pair reuses its
    // location and the rebuilt automaton contains a loop.
    for (f <- locationIterator) {
      val spec = f._1.location; val mut = f._2.location
      val locKey = getKey(spec, mut)
      // The key is already mapped, so nothing is added and only a message is printed.
      if (result.contains(locKey)) {
        if (m_overapproximate) {
          println("Reusing location %s. This probably leads to an overapproximation".format(locKey))
        } else {
          println("Reusing location %s.".format(locKey))
        }
      } else {
        /* Otherwise add location to template */
        val locName = "id_%s".format(cntr)

        // Generated names are numbered in order of first appearance: pairs A_X, B_Y, A_X give
        // id_1, id_2 and a single reused id_1.
        result += ((locKey, locName))
        cntr += 1

        val location = Location(locName, t)

        // Declares the invariant variables before the invariants are cloned, because the returned
        // lookups resolve only names that are declared.
        val lookupSpec = declareVariables(location, spec, spec.invariant, (x) => "S_")
        val lookupMut = declareVariables(location, mut, mut.invariant, (x) => "M_")

        // Both invariants must hold in the combined location; when only one exists it is copied on
        // its own.
        if (spec.invariant != None && mut.invariant != None) {
          location.invariant = Some(BinOp("&&",
            spec.invariant.get.clone(lookupSpec),
            mut.invariant.get.clone(lookupMut)))
        } else if (spec.invariant != None) {
          location.invariant = Some(spec.invariant.get.clone(lookupSpec))
        } else if (mut.invariant != None) {
          location.invariant = Some(mut.invariant.get.clone(lookupMut))
        }

        // The first new pair becomes the initial location, matching the start of the path.
        if (firstLocation) {
          t.init = location.name
          firstLocation = false
        }

        t.locations += ((location.name, location))
      }
    }
    /* Add an accepting location to the automaton. This state is used to denote that we
     * have found the counterexample. */
    val accept = Location(LanguageInclusionCounterExample.acceptStateName, t)
    // This location is added after all pairs, so a visited pair can never take the name of the
    // accepting location.
    accept.accepting = Some(true)
    t.locations += ((accept.name, accept))
    // Maps pair key to generated name; `addTransitions` and `addSelfTransitions` use it to find
    // the combined locations.
    result
  }

  /**
   * Adds one transition per paired step and then the final step into the accepting location;
   * requires `addLocations` to have run on the same template.
   */
  private def addTransitions(t: Template, locMap: LinkedHashMap[String, String]) = {
    var cntr = 1
    // Without paired transitions (solution length 2) the last step starts at the initial location.
    var toName = t.init
    for (f <- transitionIterator) {
      val spec = f._1; val mutant = f._2
      // Sources and targets of paired transitions are expected to appear among the paired
      // locations; a missing key makes the map lookup throw.
      val fromName = locMap(getKey(spec.transition.source, mutant.transition.source))
      toName = locMap(getKey(spec.transition.target, mutant.transition.target))

      cntr += 1
      // Local symbols of both original transitions are copied into the new one with their own
      // prefixes, so same-named locals do not clash.
      val trans = Transition(t.locations(fromName), t.locations(toName), t)

      /* Rename the variables within guard, assignment, ... and declare them. */
      GraphOps.renameAndAddDeclarations("S_", spec.transition.symbols.clone(trans, None), trans.symbols)
      GraphOps.renameAndAddDeclarations("M_", mutant.transition.symbols.clone(trans, None), trans.symbols)

      // Synchronisation comes from the mutant only; any specification synchronisation is dropped.
      trans.synchronisation = if (mutant.transition.synchronisation.isDefined)
        Some(mutant.transition.synchronisation.get.clone(trans)) else None

      // The returned lookups depend only on the new scope and the prefix, so they also serve for
      // the guards cloned below.
      val lookupSpec = declareVariables(trans, spec.transition, spec.transition.assignment, (x) => "S_")
      val lookupMut = declareVariables(trans, mutant.transition, mutant.transition.assignment, (x) => "M_")
      trans.assignment = ExpressionList(
        if (spec.transition.assignment.isDefined) Some(spec.transition.assignment.get.clone(lookupSpec)) else None,
        if (mutant.transition.assignment.isDefined) Some(mutant.transition.assignment.get.clone(lookupMut)) else None)

      // Guard variables must be declared before the guards are cloned, otherwise a guard variable
      // that is absent from the assignment would not resolve.
      declareVariables(trans, spec.transition, spec.transition.guard, (x) => "S_")
      declareVariables(trans, mutant.transition, mutant.transition.guard, (x) => "M_")
      // The specification guard comes first in the conjunction; a single guard is copied
      // unchanged.
      if (mutant.transition.guard.isDefined && spec.transition.guard.isDefined) {
        trans.guard = Some(BinOp("&&",
          spec.transition.guard.get.clone(lookupSpec),
          mutant.transition.guard.get.clone(lookupMut)))
      } else if (mutant.transition.guard.isDefined) {
        trans.guard = Some(mutant.transition.guard.get.clone(lookupMut))
      } else if (spec.transition.guard.isDefined) {
        trans.guard = Some(spec.transition.guard.get.clone(lookupSpec))
      }

      t.transitions += (trans)
    }

    /* Add an additional transition to reach the accepting state. */
    if (toName != "")
      // After the loop `toName` is the target of the last paired step, where the unmatched mutant
      // step begins.
      addLastTransition(t, locMap, t.locations(toName))
  }

  /**
   * Example: from specification location L there are `a` transitions guarded g1 and g2, and the
   * mutant's last step is `a` guarded h. The guard becomes h && (not g1 && not g2), so the step is
   * taken only where the mutant can move and those specification transitions cannot.
   */
  private def addLastTransition(t: Template, locMap: LinkedHashMap[String, String], from: Location) = {
    val to = t.locations(LanguageInclusionCounterExample.acceptStateName)
    val trans = Transition(from, to, t)
    // `last` throws on an empty sequence, so both paths need at least one entry.
    val stateInSpec = locationsSpec.last
    val transInMutant = transitionsMutant.last

    var tCntr = 0
    var guardExpression: Expression = null
    // Only transitions leaving the last specification location whose action name equals the
    // mutant's last action are considered, and only their names are compared.
    for (f <- spec.transitionMap.values) {
      if (f.transition.source.name == stateInSpec.location.name) {
        if (f.action._1 == transInMutant.action._1) {
          tCntr += 1
          // Each matching transition gets its own prefix, such as S_1_ or S_2_, so locals of
          // different transitions stay apart.
          val prefix = "S_%s_".format(tCntr)
          val localLookup = GraphOps.renameAndAddDeclarations(prefix, f.transition.symbols.clone(trans, None), trans.symbols)
          if (f.transition.guard.isDefined) {
            // Names local to this transition use its numbered prefix, and other names fall back to
            // the shared `S_` prefix.
            val lookup = declareVariables(trans, f.transition, f.transition.guard,
              (symname) => if (localLookup(symname).isDefined) prefix else "S_")
            val origExpression = f.transition.guard.get.clone(lookup)
            // Negates each guard and conjoins it onto the previous ones; a matching transition
            // without a guard adds nothing.
            val negExpression = UnOpFront("not", origExpression)
            guardExpression = if (guardExpression == null) {
              negExpression
            } else {
              BinOp("&&", guardExpression, negExpression)
            }
          }
        }
      }
    }

    // The mutant's local symbols use the same `M_` prefix as in the paired steps.
    GraphOps.renameAndAddDeclarations("M_", transInMutant.transition.symbols.clone(trans, None), trans.symbols)
    if (transInMutant.transition.guard.isDefined) {
      val lookup = declareVariables(trans, transInMutant.transition, transInMutant.transition.guard, (x) => "M_")
      val guard = transInMutant.transition.guard.get.clone(lookup)

      // The mutant guard is placed before the negated specification guards.
      guardExpression = if (guardExpression == null) {
        guard
      } else {
        BinOp("&&", guard, guardExpression)
      }
    }
    // No guard at all when neither the mutant nor any matching specification transition has one.
    trans.guard = if (guardExpression == null) None else Some(guardExpression)

    trans.synchronisation = if (transInMutant.transition.synchronisation.isDefined)
      Some(transInMutant.transition.synchronisation.get.clone(trans)) else None

    t.transitions += (trans)
  }

  /**
   * Add self transitions to the new automaton as the structure of the counter example
   * itself does not contain all possible self transitions.
   * It contains only one representative.
   */
  private def addSelfTransitions(t: Template, locMap: LinkedHashMap[String, String]) = {
    // Collects the names of every visited specification and mutant location, so that only loops on
    // those locations are collected.
    val (locsSpec, locsMutant) = locationIterator.foldLeft[(HashSet[String], HashSet[String])]((new HashSet(), new HashSet()))(
      (a, b) => {
        a._1 += b._1.location.name
        a._2 += b._2.location.name
        a
      })

    // Groups self loops by location name, treating a transition as a self loop when its source and
    // target names are equal.
    val mutantSelfLoops = mutant.template.transitions.foldLeft[LinkedHashMap[String, ListBuffer[Transition]]](new LinkedHashMap())((a, b) => {
      if (b.source.name == b.target.name && locsMutant.contains(b.source.name)) {
        if (!a.contains(b.source.name))
          a += ((b.source.name, new ListBuffer[Transition]()))
        a(b.source.name) += b
      }
      a
    })
    val specSelfLoops = spec.template.transitions.foldLeft[LinkedHashMap[String, ListBuffer[Transition]]](new LinkedHashMap())((a, b) => {
      if (b.source.name == b.target.name && locsSpec.contains(b.source.name)) {
        if (!a.contains(b.source.name))
          a += ((b.source.name, new ListBuffer[Transition]()))
        a(b.source.name) += b
      }
      a
    })

    var cntr = 1
    for (f <- locationIterator) {
      val spec = f._1.location; val mut = f._2.location
      val locName = locMap(getKey(spec, mut))

      cntr += 1

      // A combined loop is added only where both the specification and the mutant location have
      // self loops.
      if (mutantSelfLoops.contains(mut.name) && specSelfLoops.contains(spec.name)) {
        val mutantLoops = mutantSelfLoops(mut.name)
        val specLoops = specSelfLoops(spec.name)
        for (mutantLoopTransition <- mutantLoops) {
          val mSymAction = Transition.getActionSym(mutantLoopTransition)
          for (specLoopTransition <- specLoops) {
            val sSymAction = Transition.getActionSym(specLoopTransition)
            // Each pair of loops whose action symbols agree by name and by the other two parts,
            // with missing parts counted as "" and 0, yields one loop.
            if (mSymAction._1.name == sSymAction._1.name &&
              mSymAction._2.getOrElse("") == sSymAction._2.getOrElse("") &&
              mSymAction._3.getOrElse(0) == sSymAction._3.getOrElse(0)) {
              /* Add self loop */
              val location = t.locations(locName)
              // The loop is built like a paired step: symbols, synchronisation, assignment and
              // guard are handled the same way as in `addTransitions`.
              val trans = Transition(location, location, t)

              /* Rename the variables within guard, assignment, ... and declare them. */
              GraphOps.renameAndAddDeclarations("S_", specLoopTransition.symbols.clone(trans, None), trans.symbols)
              GraphOps.renameAndAddDeclarations("M_", mutantLoopTransition.symbols.clone(trans, None), trans.symbols)

              trans.synchronisation = if (mutantLoopTransition.synchronisation.isDefined)
                Some(mutantLoopTransition.synchronisation.get.clone(trans)) else None

              val lookupSpec = declareVariables(trans, specLoopTransition, specLoopTransition.assignment, (x) => "S_")
              val lookupMut = declareVariables(trans, mutantLoopTransition, mutantLoopTransition.assignment, (x) => "M_")
              trans.assignment = ExpressionList(
                if (specLoopTransition.assignment.isDefined) Some(specLoopTransition.assignment.get.clone(lookupSpec)) else None,
                if (mutantLoopTransition.assignment.isDefined) Some(mutantLoopTransition.assignment.get.clone(lookupMut)) else None)

              declareVariables(trans, specLoopTransition, specLoopTransition.guard, (x) => "S_")
              declareVariables(trans, mutantLoopTransition, mutantLoopTransition.guard, (x) => "M_")
              if (mutantLoopTransition.guard.isDefined && specLoopTransition.guard.isDefined) {
                trans.guard = Some(BinOp("&&",
                  specLoopTransition.guard.get.clone(lookupSpec),
                  mutantLoopTransition.guard.get.clone(lookupMut)))
              } else if (mutantLoopTransition.guard.isDefined) {
                trans.guard = Some(mutantLoopTransition.guard.get.clone(lookupMut))
              } else if (specLoopTransition.guard.isDefined) {
                trans.guard = Some(specLoopTransition.guard.get.clone(lookupSpec))
              }
              t.transitions += (trans)
            }
          }
        }
      }
    }
  }

  /**
   * Return a template that contains only the transitions and locations found within this
   * counter example.
   * @param	aName				How template should be called.
   * @param	aScope				To which scope template is attached.
   * @param addSelfLoops	Whether to add self loops based on the transitions within specification and mutant
   * 						that are not contained within this counterexample due to its form.
   */
  def getTemplate(aName: String, aScope: Scope, addSelfLoops: Boolean): Template = {
    // The order matters: locations first, because transitions need `locMap`, the initial location
    // and the accepting location; self loops need the finished locations.
    val result = new Template(aName, aScope)

    val locMap = addLocations(result)
    addTransitions(result, locMap)
    // Self loops are optional because the path itself holds only one representative of each loop.
    if (addSelfLoops)
      addSelfTransitions(result, locMap)

    result
  }

}
