/*
 * Turns one template's locations and transitions into SMT-LIB text fragments over a step index k,
 * for the given sort. Fields are built in declaration order: clocks are picked from the template's
 * variables, each location gets a numbered LocationContext with its formatted invariant, and then
 * each transition gets a numbered TransitionContext with guard and update strings and links to its
 * endpoints. While transitions are built, their action names are sorted into the output and input
 * sets. Expressions are written by visitors in prefix form, with each clock rewritten as a call to
 * a per-clock recorder function.
 */
package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.ast.operation.Evaluator.tryEvalExpression

import scala.collection.mutable.ListBuffer
import scala.collection.mutable

/**
 * sort is passed to clockLocationEntryRecorderVariable for every clock reference, so all fragments
 * built here name recorder functions for that sort.
 */
class TemplateWithContext (val sort : String, val template : Template ) {
  /**
   * Filled while transitionMap is built: action names marked "!" go here, those marked "?" into
   * inputActions.
   */
  val outputActions = new mutable.HashSet[String]()
  val inputActions = new mutable.HashSet[String]()

  val globalVariables = template.getSymbols(classOf[Variable])
  /**
   * Keeps only ClockType variables; the others map to null and the filter drops them.
   */
  val clockList : Seq[Variable] = globalVariables.map(
    f =>
      f.aType match {
        case t : ClockType =>
          f
        case _ =>
          null
      }
  ).filter(f => f != null)

  val locationMap = populateLocationMap(template)

  private def getSmtStringForBinOp(input : String) : String = {
    // Maps "==" to "=", "&&" to "and", "||" to "or" and "!=" to "distinct"; every other operator,
    // such as "<=", is emitted unchanged.
    input match {
      case "==" =>
        // TODO: Check operator precedence
        "="
      case "&&" =>
        "and"
      case "||" =>
        "or"
      case "!=" =>
        "distinct"
      case _ =>
        input
    }
  }

  /**
   * Writes the expression in prefix form, each node followed by a space. Without a replacement
   * map, a clock x becomes "(+ (R timeStep) tdel)", where R is the name
   * clockLocationEntryRecorderVariable gives for x; with timeStep "k", x <= 5 gives "(<= (+ (R k)
   * tdel) 5) ". With a map, a clock listed in it is written as its mapped integer and any other
   * clock as "(+ (R k) tdel)". Named constants are inlined; non-clock variables write nothing.
   */
  private def customFormatExpression(e: Expression, sort: String, timeStep : String, tdel : String, variableReplacement : Option[mutable.LinkedHashMap[String, Int]]): String = {
    val smtstr = new StringBuilder
    e visit(new  ExpressionVisitor {
      override def visit(bin: BinOp): Unit = {
        smtstr append "(%s ".format(getSmtStringForBinOp(bin.operator))
        bin.left visit(this)
        smtstr append " "
        bin.right visit(this)
        smtstr append ") "
      }

      override def visit(un: UnOpFront): Unit = {
        smtstr append "(%s ".format(if (un.operator == "!") "not" else un.operator)
        un.child visit(this)
        smtstr append ") "
      }

      override def visit(lit: LiteralExpression): Unit = {
        smtstr append lit.value
      }

      override def visit(id: IdentifierExpression): Unit = {
        id.symbol match {
          case constant : NamedConstant =>
              smtstr append constant.value
          case _ =>
            // Any symbol that is not a NamedConstant is cast to Variable, so another symbol kind
            // throws ClassCastException.
            val variable = id.symbol.asInstanceOf[Variable]
            variable.aType match {
              case tc : ClockType =>
                // TODO: Replace with ClockLEntry
                val fullName = variable.fullyQualifiedName
                variableReplacement match {
                  case Some(vr) =>
                    if (vr contains fullName) {
                      smtstr append vr(fullName)
                    }
                    else {
                      smtstr append "(+ (%s %s) %s)".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(id.symbol, sort), "k", "tdel")
                    }
                  case _ =>
                    smtstr append "(+ (%s %s) %s)".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(id.symbol, sort), timeStep, tdel)
                }

              case _ =>
                // Do nothing
            }

        }
      }

      override def visit(expression: ConstantExpression): Unit = smtstr append(expression.value)
    })
    smtstr.toString()
  }

  /**
   * Default used for location invariants: clocks read at step k plus tdel, with no replacements.
   */
  private def formatExpression(e: Expression, sort: String): String = {
    customFormatExpression(e, sort, "k", "tdel", None)
  }

  /**
   * Returns None when the location has no invariant; otherwise formats it with clocks reset by the
   * update replaced by their new constant values.
   */
  private def getInvariantCheckExpression(invariant : Option[Expression], variablesUpdatedMap : mutable.LinkedHashMap[String, Int], sort : String, step : String) : Option[String] = {
    if (invariant.isDefined) {
      Some(customFormatExpression(invariant.get, sort, step, "0", Some(variablesUpdatedMap)))
    }
    else {
      None
    }
  }

  /**
   * Writes an update as SMT equalities and records each reset clock's new value in clocksSet for
   * the caller. Only a "=" at nesting level 0 is an assignment; its left side must be a clock and
   * its right side must evaluate to a constant, so x = 0 yields "(= (R (+ k 1)) 0) " and stores
   * x's full name -> 0. A non-clock left side, a non-constant right side or a literal node throws
   * UnsupportedOperationException.
   */
  private def formatUpdateExpression(e: Expression, clocksSet: mutable.LinkedHashMap[String,Int], sort: String): String = {
    val smtstr = new StringBuilder
    // Shared visitor state: lhs marks a left side in progress, level counts open assignments, and
    // updateVariableName holds the assigned clock until the assignment closes.
    var lhs = false
    var level = 0
    var updateVariableName : Option[String] = None

    e visit(new  ExpressionVisitor {
      override def visit(list: ExpressionList): Unit = {
        for (f <- list.expressions) {
          f visit(this)
        }
      }

      override def visit(bin: BinOp): Unit = {
        val isAssignment = bin.operator == "=" && level == 0

        if (isAssignment) {
          level = level + 1
          lhs = true
          smtstr append "(= "
          bin.left visit(this)
          //TODO: Check if clock can be set to non-const;
          if (!updateVariableName.isDefined) {
            throw new UnsupportedOperationException("Internal error: Assignment without updateVar?")
          }
          val newValue = tryEvalExpression(bin.right)
          if (!newValue.isDefined) {
            throw new UnsupportedOperationException("Clock update not a constant!")
          }

          // Recorded before the right side is visited; populateTransition later reads this to skip
          // the clock's carry-forward and to feed the invariant check.
          clocksSet += (updateVariableName.get -> newValue.get)

          smtstr append " "
          lhs = false
          bin.right visit(this)
          level = level - 1
          smtstr append ") "
          // Cleared so the next assignment in an ExpressionList can claim its own clock.
          updateVariableName = None
        }
        else {
          smtstr append "(%s ".format(getSmtStringForBinOp(bin.operator))
          bin.left visit(this)
          smtstr append " "
          bin.right visit(this)
          smtstr append ") "
        }
      }

      override def visit(un: UnOpFront): Unit = {
        smtstr append "(%s ".format(if (un.operator == "!") "not" else un.operator)
        un.child visit(this)
        smtstr append ") "
      }

      override def visit(lit: LiteralExpression): Unit = {
        throw new UnsupportedOperationException()
      }

      override def visit(id: IdentifierExpression): Unit = {

        id.symbol match {
          case constant : NamedConstant =>
            smtstr append constant.value
          case _ =>
            val variable = id.symbol.asInstanceOf[Variable]
            variable.aType match {
              case tc : ClockType =>
                if (lhs) {
                  if (updateVariableName.isDefined) {
                    throw new UnsupportedOperationException("Internal error. Variable to update already set: %s".format(e.toString))
                  }
                  updateVariableName = Some(variable.fullyQualifiedName)
                  smtstr append "(%s (+ k 1))".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(id.symbol, sort))
                }
                else {
                  smtstr append "(+ (%s k) tdel)".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(id.symbol, sort))
                  throw new UnsupportedOperationException("Read from clock %s in update. Is this wanted?".format(variable.fullyQualifiedName))
                }

              case _ =>
              // Do nothing
            }

        }
      }

      override def visit(expression: ConstantExpression): Unit = smtstr append(expression.value)
    })
    smtstr.toString()
  }

  private def populateTreeMaps(t:Template, maxDepth : Int) = {
    var toProcess = List(t.locations(t.init))
    var resultLocations = List[mutable.LinkedHashMap[String,LocationContext]]()
    var resultTransitions = List[mutable.LinkedHashMap[Int,TransitionContext]]()
    var counter = 0;
    def populateOneTreeMap(d:Int, old : List[Location]) = {
      val locmap = new mutable.LinkedHashMap[String, LocationContext]()
      val trmap = new mutable.LinkedHashMap[Int, TransitionContext]()
      var nextToProcess = List[Location]()
      for (
        o <- old;
        tr <- t.transitions if tr.source == o) {
          counter = counter + 1
          trmap += (counter -> populateTransition(tr, counter))
          val l = tr.target
          nextToProcess = l +: nextToProcess
          var invar = new ListBuffer[Expression]()
          if (l.invariant.isDefined) {
            invar += LiteralExpression(formatExpression(l.invariant.get, sort))
          }
            locmap += ( t.locations.filter( f => f._2 == l).head._1-> new LocationContext(counter, invar, l))
        }
      (locmap,trmap,nextToProcess)
    }

    for (i <- 1 to maxDepth) {
      val (locations, transitions, next) = populateOneTreeMap(0, toProcess)
      resultLocations = locations +: resultLocations
      resultTransitions = transitions +: resultTransitions
      toProcess = next
    }
    (resultLocations, resultTransitions)
  }

  /**
   * Numbers locations from 1 in the iteration order of t.locations, keyed by the same keys.
   */
  private def populateLocationMap(t : Template) : mutable.LinkedHashMap[String, LocationContext] = {
    val result = new mutable.LinkedHashMap[String, LocationContext]()
    var counter = 0
    for (f <- t.locations) {
      counter = counter + 1
      val invar = new ListBuffer[Expression]()
      if (f._2.invariant.isDefined) {
        invar += LiteralExpression(formatExpression(f._2.invariant.get, this.sort))
      }
      result += (f._1 -> new LocationContext(counter, invar, f._2))
    }
    result
  }

  /**
   * The update is formatted first because that fills variablesUpdatedMap, which decides which
   * clocks get a carry-forward equality and which clocks the target invariant sees as reset.
   */
  private def populateTransition(f : Transition, counter : Int) = {
    val update = new ListBuffer[Expression]()
    val variablesUpdatedMap = new mutable.LinkedHashMap[String, Int]()
    if (f.assignment.isDefined) {
      update += LiteralExpression(formatUpdateExpression(f.assignment.get, variablesUpdatedMap,sort))
    }
    // Each clock this update does not reset gets "(= (R (+ k 1)) (+ (R k) tdel))", carrying its
    // value into the next step.
    for (c <- clockList if !variablesUpdatedMap.contains(c.fullyQualifiedName)) {
      //      Set to current state + tdel
      val clockNextStep = "(%s (+ k 1))".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(c, sort))
      val clockCurrentStep = "(+ (%s k) tdel)".format(IncrementalTestCaseGenerator.clockLocationEntryRecorderVariable(c, sort))
      update += LiteralExpression("(= %s %s)".format(clockNextStep, clockCurrentStep))
    }

    // Holds the guard read at step k, then the target invariant read after the update.
    val guard = new ListBuffer[Expression]()
    if (f.guard.isDefined) {
      guard += LiteralExpression(customFormatExpression(f.guard.get,sort,"k","tdel",None))
    }
    // Append invariant if defined
    val invariantCheckExpression = getInvariantCheckExpression(f.target.invariant, variablesUpdatedMap, sort, "(+ k 1)")
    if (invariantCheckExpression.isDefined) {
      guard += LiteralExpression(invariantCheckExpression.get)
    }

    val action = Transition.getAction(f)
    // A marker other than "!" or "?" raises MatchError from the inner match; a missing marker
    // throws.
    action._2 match {
      case Some(s) => s match {
        case "!" => outputActions += action._1
        case "?" => inputActions += action._1
      }
      case _ =>
        throw new UnsupportedOperationException("Internal error. I/O of transition not set.")
    }
    // Endpoints are looked up by location name, so each name must equal its key in
    // template.locations or this throws NoSuchElementException.
    new TransitionContext(f, guard, update, (action._1, action._2.getOrElse("")), counter, locationMap(f.source.name), locationMap(f.target.name))
  }

  private def populateTransitions(t:Template) = {
    val result = new mutable.LinkedHashMap[Int, TransitionContext]()
    var counter = 0
    for (f <- t.transitions) {
      counter = counter + 1
      result += (counter -> populateTransition(f, counter))
    }
    result
  }

  /**
   * Declared last because vals initialise in order: building transitions reads clockList,
   * locationMap and both action sets, which would still be null if this ran earlier.
   */
  val transitionMap = populateTransitions(template)
}
