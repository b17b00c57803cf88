/*
 * Turns a Z3 model into a witness trace for a specification template. The companion's apply reads
 * the model constant solLength as the number of steps. It then decodes the per-step functions
 * locations_R, transitions_R, actions and timeDelay into location and transition contexts, action
 * names and delays, looking each number up in the specification's maps. The resulting WitnessTrace
 * can print itself, and getTemplate cuts a copy of the template down to the visited transitions
 * and locations.
 */
package main.scala.incrementalTCG.tcg

import java.util
import main.scala.incrementalTCG.ast.Template
import main.scala.incrementalTCG.main.TcgUtils
import z3.scala.{Z3Model, Z3AST}
import scala.collection.Seq
import scala.collection.mutable.{LinkedHashMap, ListBuffer}

/**
 * As built by apply, locations holds solLength entries, while actionTrace, timeDelayTrace and
 * transitions hold solLength - 1 each, one per step between locations.
 */
class WitnessTrace(

                    val actionTrace: Seq[String],
                    val timeDelayTrace: Seq[Double],
                    val locations: Seq[LocationContext],
                    val transitions: Seq[TransitionContext],

                    val spec: TemplateWithContext,

                    val actionMap: LinkedHashMap[String, Int]
                    ) {

  override def toString: String = {
    "Trace:\n" +
      ("\tactions: " + actionTrace.mkString(", ") + "\n") +
      ("\tdelays: " + timeDelayTrace.mkString(", ") + "\n\n") +
      ("\tlocations: " + locations.map(_.number).mkString(", ") + "\n") +
      ("\ttransitions: " + transitions.map(_.number).mkString(", ") + "\n")
  }

  def getTemplate(aName: String, aScope: main.scala.incrementalTCG.ast.Scope): Template = {

    // Keys are compared by object identity, so a template transition counts as visited only if it
    // is the very object held by a trace context.
    val transitionMap = new util.IdentityHashMap[main.scala.incrementalTCG.ast.Transition, TransitionContext]()
    transitions.foreach(f => transitionMap.put(f.transition, f))
    val origTransitions = spec.template.transitions
    // The shared spec template is narrowed so that clone copies only visited transitions; the next
    // lines restore the full list so the spec is left as it was.
    spec.template.transitions = spec.template.transitions.filter(transitionMap.containsKey)

    val result = spec.template.clone(aScope, aName)
    spec.template.transitions = origTransitions

    val locationMap = new scala.collection.mutable.LinkedHashMap[String, LocationContext]()
    locations foreach (f => locationMap += f.location.name -> f)
    // Locations are filtered on the clone by name, keeping only those whose name appears among the
    // trace's locations.
    result.locations = result.locations filter (m => locationMap contains m._1)

    result
  }

}

private[tcg] object WitnessTrace {

  /**
   * Each function entry pairs argument values with a result; the arguments are ignored and the
   * result text is parsed as an Int, so the entry (Seq(3), 5) yields newElemCallback(5).
   */
  private def walkIntAst[X](newElemCallback: (Int) => X)(ast: (Seq[Z3AST], Z3AST)) : X = {
    val (_, b) = ast
    newElemCallback(b.toString.toInt)
  }

  private def walkDoubleAst[X](newElemCallback: (Double) => X)(ast: (Seq[Z3AST], Z3AST)) : X = {
    val (_, b) = ast
    newElemCallback(TcgUtils.convertToDouble(b.toString))
  }

  /**
   * The entries for steps 1 to length in step order; a step without an entry takes the function's
   * default value.
   */
  private def atSteps(ast: Seq[(Seq[Z3AST], Z3AST)], default: Z3AST, length: Int) : Seq[(Seq[Z3AST], Z3AST)] =
    (1 to length).map(i => ast.find(_._1.head.toString == i.toString).getOrElse((Nil, default)))

  /**
   * Linear search by number; an unknown number throws UnsupportedOperationException, which apply
   * catches to print the model before rethrowing.
   */
  private def intToLocation(template : TemplateWithContext)(locNum: Int) : LocationContext = {
    for ((n, loc) <- template.locationMap) {
      if (loc.number == locNum) {
        return loc
      }
    }
    throw new UnsupportedOperationException("Internal error. Counterexample does contain unkown location number %s.".format(locNum))
  }

  private def intToTransition(template: TemplateWithContext)(transNum: Int) : TransitionContext = {
    for ((n, trans) <- template.transitionMap) {
      if (trans.number == transNum) {
        return trans
      }
    }
    throw new UnsupportedOperationException("Internal error. Counterexample does contain unkown transition number %s.".format(transNum))
  }

  /**
   * Reverse lookup from number to action name; if two names share a number, the first in insertion
   * order wins.
   */
  private def intToActionName(actionMap: LinkedHashMap[String, Int])(transNum: Int) : String = {
    for ((name, num) <- actionMap) {
      if (num == transNum) {
        return name
      }
    }
    throw new UnsupportedOperationException("Internal error. Counterexample does contain unkown action number %s.".format(transNum))
  }

  def apply(t: TemplateWithContext,  // specification
                  actionMap: LinkedHashMap[String, Int],
                  model: Z3Model)
  : WitnessTrace = {


    var locations : Seq[LocationContext] = (new ListBuffer[LocationContext]())
    var transitions : Seq[TransitionContext] = new ListBuffer[TransitionContext]()
    var actions : Seq[String] = new ListBuffer[String]()
    var timeDelays: Seq[Double] = new ListBuffer[Double]()

    // Keeps the value of the last constant named solLength and defaults to 0 when there is none,
    // so a missing length and a length of zero both reach the check below.
    val numberOfLocations = model.getModelConstantInterpretations.foldLeft(0) {
      case (a, (constDecl, ast)) =>
        if (constDecl.getName.toString == "solLength") {
          ast.toString.toInt
        } else {
          a
        }
    }
    if (numberOfLocations == 0) {
      throw new UnsupportedOperationException("Internal error. Solution length not set by Z3.")
    }

    try {

      // For each interpreted function, ast lists its explicit entries and nv is its default value;
      // a function absent from the model leaves its sequence empty.
      model.getModelFuncInterpretations.foreach {
        case (funcDecl, ast, nv) =>

          funcDecl.getName.toString match {
            case "locations_R" =>
              locations = atSteps(ast, nv, numberOfLocations).map(walkIntAst(intToLocation(t)))

            case "transitions_R" =>
              // n locations are linked by n - 1 steps, so with solLength 4 this reads 4 locations
              // but only 3 transitions, actions and delays.
              transitions = atSteps(ast, nv, numberOfLocations - 1).map(walkIntAst(intToTransition(t)))

            case "actions" =>
              actions = atSteps(ast, nv, numberOfLocations - 1).map(walkIntAst(intToActionName(actionMap)))

            case "timeDelay" =>
              timeDelays = atSteps(ast, nv, numberOfLocations - 1).map(walkDoubleAst(identity))

            case _ =>
              // do not care
          }
      }

      new WitnessTrace(actions, timeDelays, locations, transitions, t, actionMap)

    } catch {
      // Only lookup failures are caught; the dump shows raw entries in model order rather than
      // step order, and the same exception is rethrown.
      case e: UnsupportedOperationException =>
        println("Model:")
        model.getModelFuncInterpretations.foreach {
          case (funcDecl, ast, _) =>

            funcDecl.getName.toString match {
              case "locations_R" =>
                println("\tLocations: " + ast.slice(0, numberOfLocations).toString())

              case "transitions_R" =>
                println("\tTransitions: " + ast.slice(0, numberOfLocations-1).toString())

              case "actions" =>
                println("\tActions: " + ast.slice(0, numberOfLocations-1).toString())

              case "timeDelay" =>
                println("\tTimeDelay: " + ast.slice(0, numberOfLocations-1).toString())

              case _ =>
            }
        }

        model.getModelConstantInterpretations.foreach {
          case (constDecl, ast) =>
            if (constDecl.getName.toString == "solLength") {
              println("\tSolutionLength: " + ast.toString())
            }
        }

        throw e
    }
  }
}
