/*
 * Builds SMT-LIB text that encodes a timed automaton's run step by step for a solver. Variables
 * are declared per step with bounds. timePassageAssert ties each clock to its "t"-postfixed
 * post-delay copy through a per-step delay variable. timeStep and notTimeStep pin the location and
 * its invariant, and discStep encodes taking one transition: source and target location, action
 * number, guard, assignments and frame equalities. Expression trees become prefix SMT strings
 * through ExpressionVisitor subclasses that append to a StringBuilder, with clocks read as their
 * post-delay copy from step k-1 and assigned values written at step k.
 */
package main.scala.incrementalTCG.tcg.initial

import main.scala.incrementalTCG.ast._

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object TestCaseGeneratorUtils {

  /**
   * For each variable, appends a declaration plus a step-0 value: integers are fixed at 0 and
   * clocks at 0.0, so a run starts with all clocks reset. A clock also gets a postfix+"t" copy,
   * its value after the first delay, bounded to [0, 500]. Unsupported types are only reported on
   * stdout and get no declaration. The result of map is discarded, so only the appended text
   * matters.
   */
  def emitGlobalVariablesStep0(smtStr: StringBuilder, postfix: String, vars: ListBuffer[Variable]) = {
    vars.map(f => f.aType match {
      case i: IntType =>
        val symName = SmtGlobalVariable(f, postfix, 0)
        smtStr.append("(declare-fun %s() Int) ".format(symName))
        smtStr.append("(assert (= %s %s)) \n".format(symName, "0")) //TODO: is zero really smart?
      case c: ClockType =>
        val symName = SmtClockVariable(f, postfix, 0)
        smtStr.append("(declare-fun %s() Real) ".format(symName))
        smtStr.append("(assert (= %s 0.0)) \n".format(symName)) //clocks start at 0
        val symNameT = SmtClockVariable(f, postfix + "t", 0)
        smtStr.append("(declare-fun %s() Real) ".format(symNameT))
        smtStr.append("(assert (>= %s 0.0)) (assert (<= %s 500.0)) \n".format(symNameT,symNameT)) //force time delay between 0 and 500
      case default@_ => println("Type %s not supported".format(default.getClass.getName))
    })
  }

  /**
   * Makes the same declarations for a later step, but leaves the values free. Integers are only
   * non-negative, and both a clock and its "t" copy lie in [0, 500]. Transition and time-passage
   * asserts then relate these values to earlier steps.
   */
  def emitGlobalVariablesStepK(smtStr: StringBuilder, stepNr: Int, postfix: String, vars: ListBuffer[Variable]) = {
    vars.map(f => f.aType match {
      case i: IntType =>
        val symName = SmtGlobalVariable(f, postfix, stepNr)
        smtStr.append("(declare-fun %s() Int) ".format(symName))
        smtStr.append("(assert (>= %s 0)) \n".format(symName))
      case c: ClockType =>
        val symName = SmtClockVariable(f, postfix, stepNr)
        smtStr.append("(declare-fun %s() Real) ".format(symName))
        smtStr.append("(assert (>= %s 0.0)) ".format(symName)) //clocks >= 0
        smtStr.append("(assert (<= %s 500.0)) \n".format(symName)) //clocks are less than 500 TODO: is there a better upper bound?
        val symNameT = SmtClockVariable(f, postfix + "t", stepNr)
        smtStr.append("(declare-fun %s() Real) ".format(symNameT))
        smtStr.append("(assert (>= %s 0.0)) ".format(symNameT))
        smtStr.append("(assert (<= %s 500.0)) \n".format(symNameT))
      case default@_ => println("Type %s not supported".format(default.getClass.getName))
    }
    )
  }

  /**
   * Returns one assert per clock: the post-delay copy at step-1 minus the clock at step-1 equals
   * the delay variable of step. For example, a clock of 2.0 and a delay of 3.0 force the "t" copy
   * to 5.0, so every clock advances by the same delay. An empty clock list gives "".
   */
  def timePassageAssert(sort: String, step: Int, clockList: Seq[Variable]) = {

    val timeDelayVarName = SmtTimeDelayRecorderVariable(step)
    val smtstr: StringBuilder = new StringBuilder()

    clockList.map(f => {
      val clockName: SmtClockVariable = SmtClockVariable(f, sort, step - 1)
      val clockNameT: SmtClockVariable = SmtClockVariable(f, sort + "t", step - 1)
      smtstr.append("(assert (= (- %s %s) %s)) ".format(clockNameT, clockName, timeDelayVarName)) //this makes only sense if the int variable is a time delay
    })

    smtstr.toString()
  }

  /**
   * Translates an invariant into prefix SMT text that starts with a space. Only clocks, constants
   * and binary operators are accepted. Clocks map to their post-delay copy at k-1, so the
   * invariant constrains the value reached after the delay. Literals, unary operators and
   * non-clock variables throw UnsupportedOperationException.
   */
  private def getInvariantForTimeStep(sort : String, k : Int, invariant : Expression) = {
    val smtString : StringBuilder = new StringBuilder(" ")
    invariant.visit( new ExpressionVisitor {
      override def visit(id: IdentifierExpression): Unit = {
        // The cast assumes that every identifier in an invariant names a Variable.
        val variableSym: Variable = id.symbol.asInstanceOf[Variable]
        variableSym match {
          case v if v.aType.isInstanceOf[ClockType] =>
            val clockNameT: SmtClockVariable = SmtClockVariable(id.symbol, sort + "t", k - 1)
            smtString.append(clockNameT.toString)
          //TODO: integer variables??
          case _ => throw new UnsupportedOperationException("type not supported in invariant: %s (symbol: %s)".format(variableSym.aType.getClass.getName, variableSym.fullyQualifiedName)) //TODO: types other than clock
        }
      }

      override def visit(lit: LiteralExpression): Unit = throw new UnsupportedOperationException
      // Emits "(op left right) " with op mapped through getSmtStringForBinOp. For example, x <= 5
      // becomes "(<= " followed by x's post-delay name, then " 5) ".
      override def visit(bin : BinOp): Unit = {
        smtString.append("(%s ".format(getSmtStringForBinOp(bin.operator)))
        bin.left.visit(this)
        smtString.append(" ")
        bin.right.visit(this)
        smtString.append(") ")
      }
      override def visit(un: UnOpFront): Unit = throw new UnsupportedOperationException

      override def visit(constant: ConstantExpression): Unit = smtString.append(constant.value)
    })
    smtString.toString()
  }

  /**
   * Produces "(and (= loc_k n) invariant)", where n is the location's number in locationMap;
   * looking up an unknown location name throws. Without an invariant, the and has the location
   * equality as its only argument.
   */
  def timeStep(sort: String, location: Location, locationMap: mutable.LinkedHashMap[String, Int],k: Int, clockList: Seq[Variable]) = {
    val smtstr: StringBuilder = new StringBuilder

    val locVar: SmtLocationRecorderVariable = SmtLocationRecorderVariable(sort, k)
    val locNum: Int = locationMap(location.name)

    smtstr.append("(and (= %s %s) ".format(locVar,locNum))
    if(location.invariant.isDefined)
      smtstr.append(getInvariantForTimeStep(sort, k, location.invariant.get))

    smtstr.append(")")

    smtstr.toString()
  }

  /**
   * Gives the same location-and-invariant constraint as timeStep, but drops the and wrapper when
   * there is no invariant, yielding just "(= loc_k n) " with a trailing space.
   */
  def notTimeStep(sort: String, location: Location, locationMap: mutable.LinkedHashMap[String, Int], k: Int, clockList: Seq[Variable]) = {

    val smtstr: StringBuilder = new StringBuilder

    val locVar: SmtLocationRecorderVariable = SmtLocationRecorderVariable(sort, k)
    val locNum: Int = locationMap(location.name)

    if(location.invariant.isDefined) {
      smtstr.append("(and ")
      smtstr.append("(= %s %s) ".format(locVar,locNum))
      smtstr.append(getInvariantForTimeStep(sort, k, location.invariant.get))
      smtstr.append(") ")
    } else
      smtstr.append("(= %s %s) ".format(locVar,locNum))

    smtstr.toString()
  }

  /**
   * SMT uses "=" for equality, "distinct" for inequality and "or" for disjunction. Other operators
   * pass through unchanged.
   */
  private def getSmtStringForBinOp(input : String) = {
    input match {
      case "==" => "="
      case "!=" => "distinct"
      case "||" => "or"
      case _ => input
    }
  }

  /**
   * Renders t's guard, which must be present (require throws IllegalArgumentException otherwise),
   * as SMT for step k. Named constants are inlined by value and clocks use their post-delay copy
   * at k-1. Variables that t resolves locally use the step-k selection variable, and all other
   * variables use the global's value at k-1. The guard is thus checked against the state before
   * the transition fires.
   */
  def getGuardString(sort: String, k: Int, t: Transition): String = {
    require (t.guard.isDefined)

    val smtstr = new StringBuilder()

    val guard : Expression = t.guard.get

    guard.visit(new ExpressionVisitor {
      override def visit(id: IdentifierExpression): Unit = {
        id.symbol match {
          case x : NamedConstant =>
            smtstr.append(x.value)
            //TODO: case for literal?
          case _ =>
            // Any identifier that is not a NamedConstant is cast to Variable.
            val variableSym: Variable = id.symbol.asInstanceOf[Variable]
            variableSym match {
              case v if v.aType.isInstanceOf[ClockType] =>
                val clockNameT: SmtClockVariable = SmtClockVariable(id.symbol, sort + "t", k - 1)
                smtstr.append(clockNameT.toString)
              case v =>
                (t.resolveLocal(v.name)) match {
                  case Some(p) =>
                    val selectVarName: SmtSelectionVariable = SmtSelectionVariable(id.symbol, sort, k)
                    smtstr.append(selectVarName)
                  case None =>
                    val globalVarName: SmtGlobalVariable = SmtGlobalVariable(id.symbol, sort, k - 1) // value from the previous step
                    smtstr.append(globalVarName.toString)
                }
            }
        }
      }
      override def visit(constant : ConstantExpression): Unit = smtstr.append(constant.value)
      override def visit(lit: LiteralExpression): Unit = smtstr.append(lit.value)
      override def visit(bin : BinOp): Unit = {
        smtstr.append("(%s ".format(getSmtStringForBinOp(bin.operator)))
        bin.left.visit(this)
        smtstr.append(" ")
        bin.right.visit(this)
        smtstr.append(") ")
      }
      // Unary operators are written in prefix form, with their operator text unchanged.
      override def visit(un: UnOpFront): Unit = {
        smtstr.append("(%s ".format(un.operator))
        un.child.visit(this)
        smtstr.append(") ")
      }
    })
    smtstr.toString()
  }

  /**
   * Works like getGuardString, except that integer constants are emitted as reals so they compare
   * with Real-sorted clocks. For example, constant 5 becomes "5.0", while true and false are kept
   * as they are.
   */
  def getGuardStringReal(sort: String, k: Int, t: Transition): String = {
    require (t.guard.isDefined)

    val smtstr = new StringBuilder()

    val guard : Expression = t.guard.get

    guard.visit(new ExpressionVisitor {
      override def visit(id: IdentifierExpression): Unit = {
        id.symbol match {
          case x : NamedConstant =>
            smtstr.append(x.value)
          //TODO: case for literal?
          case _ =>
            val variableSym: Variable = id.symbol.asInstanceOf[Variable]
            variableSym match {
              case v if v.aType.isInstanceOf[ClockType] =>
                val clockNameT: SmtClockVariable = SmtClockVariable(id.symbol, sort + "t", k - 1)
                smtstr.append(clockNameT.toString)
              case v =>
                (t.resolveLocal(v.name)) match {
                  case Some(p) =>
                    val selectVarName: SmtSelectionVariable = SmtSelectionVariable(id.symbol, sort, k)
                    smtstr.append(selectVarName)
                  case None =>
                    val globalVarName: SmtGlobalVariable = SmtGlobalVariable(id.symbol, sort, k - 1) // value from the previous step
                    smtstr.append(globalVarName.toString)
                }
            }
        }
      }
      override def visit(constant : ConstantExpression): Unit = {
        if(!(constant.value.equals("true") || constant.value.equals("false")))
          smtstr.append(constant.value + ".0")
        else smtstr.append(constant.value)
      }
      override def visit(lit: LiteralExpression): Unit = smtstr.append(lit.value)
      override def visit(bin : BinOp): Unit = {
        smtstr.append("(%s ".format(getSmtStringForBinOp(bin.operator)))
        bin.left.visit(this)
        smtstr.append(" ")
        bin.right.visit(this)
        smtstr.append(") ")
      }
      override def visit(un: UnOpFront): Unit = {
        smtstr.append("(%s ".format(un.operator))
        un.child.visit(this)
        smtstr.append(") ")
      }
    })
    smtstr.toString()
  }

  /**
   * Numbers the channel actions of t in first-seen order. Each new action name gets size+1, so
   * numbering starts at 1 and a name already present keeps its number. When m is given, that map
   * is extended in place and returned, so callers can build one numbering across transitions.
   * Example: from an empty map, a sync on a gives a->1; a later call with the same map for b gives
   * b->2, and a again changes nothing.
   */
  def getSynchronisationVariables(t: Transition, m: Option[mutable.LinkedHashMap[String, Int]]): mutable.LinkedHashMap[String, Int] = {
    val result: mutable.LinkedHashMap[String, Int] = if(m.isDefined) m.get else mutable.LinkedHashMap[String, Int] ()

    if(t.synchronisation.isDefined) {
      t.synchronisation.get.visit(new ExpressionVisitor {
        override def visit(id: IdentifierExpression): Unit = {
          id.symbol match {
            case x: Channel =>
              val actionName : String = Transition.getActionName(id)._1
              if (!result.contains(actionName)) { //TODO: check for synchronisation with * or ? --> then it is not an own action
                result += (actionName -> (result.size + 1))
              }
            // Identifiers in the synchronisation that are not channels add nothing.
            case _ =>
          }
        }
      })
    }
    result
  }

  /**
   * Renders t's assignments as SMT equalities for step k. It records in the two out sets which
   * clocks and globals are assigned, and returns "" if t has no assignment.
   */
  private def getAssignmentString(sort: String, k: Int, t: Transition, out_clocksSet : mutable.HashSet[Variable], out_globalVariablesSet : mutable.HashSet[Variable]) = {

    // Flattens a ";"-joined assignment tree into single assignments by checking whether each
    // side's printed form contains ";". Any side that does is cast to BinOp. When only the right
    // side contains ";", its pieces come before exp.left in the list. Example: (a := 1 ; b := 2)
    // yields [a := 1, b := 2].
    def splitDifferentAssignments(exp : BinOp) : List[Expression] = {
      if(exp.left.toString.contains(";") && exp.right.toString.contains(";"))
        splitDifferentAssignments(exp.left.asInstanceOf[BinOp]) ::: splitDifferentAssignments(exp.right.asInstanceOf[BinOp])
      else if(exp.left.toString.contains(";")) {
        splitDifferentAssignments(exp.left.asInstanceOf[BinOp]) ::: List[Expression](exp.right)
      }
      else if(exp.right.toString.contains(";")) {
        splitDifferentAssignments(exp.right.asInstanceOf[BinOp]) ::: List[Expression](exp.left)
      }
      else
        List[Expression](exp.left) ::: List[Expression](exp.right)
    }

    if(t.assignment.isDefined) {

      // A single assignment without ";" is used as it is.
      val l : List[Expression] = if(t.assignment.get.toString().contains(";")) splitDifferentAssignments(t.assignment.get.asInstanceOf[BinOp]) else List[Expression](t.assignment.get)

      val smtstr: StringBuilder = new StringBuilder
      l.foreach(e => {
        e.visit(new ExpressionVisitor {
          // Set while the right-hand side is visited: it reads the values before step k.
          var rhs = false
          // A left-hand-side name stands for the value at step k. Right-hand-side reads use the
          // post-delay clock copy or the global's value at k-1. Locally resolved names use the
          // step-k selection variable on either side.
          override def visit(id: IdentifierExpression): Unit = {
            //TODO: the code here seems not to be correct: check
            val variableSym: Variable = id.symbol.asInstanceOf[Variable]
            variableSym match {
              case v if v.aType.isInstanceOf[ClockType] && rhs =>
                smtstr.append(SmtClockVariable(id.symbol, sort + "t", k - 1).toString)
              case v if v.aType.isInstanceOf[ClockType] =>
                val clockName: SmtClockVariable = SmtClockVariable(id.symbol, sort, k)
                smtstr.append(clockName.toString)
                // Every clock or global assigned here (the left-hand side) is added to the out
                // sets. discStep then emits no frame equality for it.
                out_clocksSet += variableSym
              case v =>
                val varName: String = t.resolveLocal(v.name) match {
                  case Some(p) => SmtSelectionVariable(id.symbol, sort, k).toString
                  case None if rhs => SmtGlobalVariable(id.symbol, sort, k - 1).toString
                  case None =>
                    out_globalVariablesSet += variableSym
                    SmtGlobalVariable(id.symbol, sort, k).toString
                }
                smtstr.append(varName)
            }
          }

          // Constants are copied as written; they are not converted to reals.
          override def visit(constant: ConstantExpression): Unit = {
            smtstr.append(constant.value)
          }

          override def visit(lit: LiteralExpression): Unit = throw new UnsupportedOperationException

          // Both ":=" and "=" become SMT equality with the target first, and any other operator
          // throws. rhs is set only while the right operand is visited, so the left operand is
          // treated as the assigned target.
          override def visit(bin: BinOp): Unit = {
            smtstr.append("(")
            bin.operator match {
              case ":=" => smtstr.append("= ")
              case "=" => smtstr.append("= ")
              case _ => throw new UnsupportedOperationException("Operator not supported: %s".format(bin.toString()))
            }
            bin.left.visit(this)
            smtstr.append(" ")
            rhs = true
            bin.right.visit(this)
            rhs = false
            smtstr.append(") ")
          }

          override def visit(un: UnOpFront): Unit = {
            smtstr.append("(%s ".format(un.operator))
            un.child.visit(this)
            smtstr.append(") ")
          }
        })
      })

      smtstr.toString()
    } else {
      ""
    }
  }

  /**
   * Builds the conjunction for taking transition at step k. The location at k equals the source
   * and the location at k+1 equals the target, and the action recorder equals the action's number.
   * The guard, the assignments and the frame equalities for untouched clocks and globals follow.
   */
  def discStep(sort: String, transition: Transition, k: Int, actionMap: mutable.LinkedHashMap[String, Int], locationMap: mutable.LinkedHashMap[String, Int], globalVarList: Seq[Variable], clockList: Seq[Variable]) = {

    val smtstr: StringBuilder = new StringBuilder

    smtstr.append("(and ")
    val locVar: SmtLocationRecorderVariable = SmtLocationRecorderVariable(sort, k)
    val locNumSource: Int = locationMap(transition.source.name)
    smtstr.append("(= %s %s) ".format(locVar, locNumSource))

    val nextLocVar: SmtLocationRecorderVariable = SmtLocationRecorderVariable(sort, k+1)
    val locNumTarget: Int = locationMap(transition.target.name)
    smtstr.append("(= %s %s) ".format(nextLocVar, locNumTarget))

    val actionVar: SmtActionRecorderVariable = SmtActionRecorderVariable(k)
    // The transition must synchronise on exactly one channel action, and that action must be a key
    // of actionMap; otherwise require or the map lookup throws.
    val syncMap = TestCaseGeneratorUtils.getSynchronisationVariables(transition, None)

    require(syncMap.size == 1)
    val actionNum: Int = actionMap(syncMap.keySet.head)
    smtstr.append("(= %s %s) ".format(actionVar, actionNum))

    if (transition.guard.isDefined)
      smtstr.append(getGuardString(sort, k, transition))

    // These sets are filled by getAssignmentString, so they may only be read after the assignments
    // are appended.
    val clocksAssigned : mutable.HashSet[Variable] = new mutable.HashSet[Variable]
    val globalVariablesAssigned : mutable.HashSet[Variable] = new mutable.HashSet[Variable]

    smtstr.append(getAssignmentString(sort, k, transition, clocksAssigned, globalVariablesAssigned))

    // A clock that is not reset keeps its post-delay value: the clock at k equals its "t" copy at
    // k-1.
    clockList.map(clock => {
      if (!clocksAssigned(clock)) {
        val clockName: SmtClockVariable = SmtClockVariable(clock, sort, k)
        val clockNameT: SmtClockVariable = SmtClockVariable(clock, sort+"t", k-1)
        smtstr.append(" (= %s %s) ".format(clockName, clockNameT))
      }
    })

    // Non-clock globals that are not assigned carry over unchanged from k-1 to k. Clocks in
    // globalVarList are skipped, because the clock loop above already handles them.
    globalVarList.map(gvar => {
      if (!globalVariablesAssigned(gvar) && !gvar.aType.isInstanceOf[ClockType]) {
        val varNameLastStep: SmtGlobalVariable = SmtGlobalVariable(gvar, sort, k - 1)
        val varNameThisStep: SmtGlobalVariable = SmtGlobalVariable(gvar, sort, k)
        smtstr.append(" (= %s %s) ".format(varNameThisStep, varNameLastStep)) //TODO: time delay != 0 is not possible with this
      }
    })

    smtstr.append(") ")

    smtstr.toString()
  }

  /**
   * Emits the transition step plus a newline only for actions whose direction marker is "!", and
   * "" otherwise. It calls .get on the marker, so a transition whose action has no marker throws
   * NoSuchElementException.
   */
  def discStepAssert(sort: String, transition: Transition, k: Int, actionMap: mutable.LinkedHashMap[String, Int], locationMap: mutable.LinkedHashMap[String, Int], globalVarList: Seq[Variable], clockList: Seq[Variable]) = {
    val action: (String, Option[String]) = Transition.getAction(transition)
    if(action._2.get == "!")
      discStep(sort,transition,k,actionMap, locationMap,globalVarList,clockList) + "\n"
    else
      ""
  }

  /**
   * Builds "(not (and (= loc_k source) (= action_k n) guard)) \n", which asserts that this
   * transition's source location, action and guard do not all hold at step k. It leaves out the
   * target, the assignments and the frame. Unlike discStepAssert, it is emitted whatever the
   * direction marker. The action name comes from Transition.getAction, not from
   * getSynchronisationVariables.
   */
  def notDiscStepAssert(sort: String, transition: Transition, k: Int, actionMap: mutable.LinkedHashMap[String, Int], locationMap: mutable.LinkedHashMap[String, Int], globalVarList: Seq[Variable], clockList: Seq[Variable]) = {
    val action: (String, Option[String]) = Transition.getAction(transition)

    val smtstr : StringBuilder = new StringBuilder

    smtstr.append("(not ")
    smtstr.append("(and ")
    val locVar: SmtLocationRecorderVariable = SmtLocationRecorderVariable(sort, k)
    val locNumSource: Int = locationMap(transition.source.name)
    smtstr.append("(= %s %s) ".format(locVar, locNumSource))

    val actionVar: SmtActionRecorderVariable = SmtActionRecorderVariable(k)
    val actionNum: Int = actionMap(action._1)
    smtstr.append("(= %s %s) ".format(actionVar, actionNum))

    if (transition.guard.isDefined)
      smtstr.append(getGuardString(sort, k, transition))
    smtstr.append(")) \n")

    smtstr.toString()
  }

}
