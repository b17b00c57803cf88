package main.scala.incrementalTCG.tcg.initial

import main.scala.incrementalTCG.ast.Symbol

import scala.util.matching.Regex

/**
  * Return a new [[SmtClockVariable]] instance with given `name`, `postfix` and `step`.
  * An [[SmtClockVariable]] corresponds to the clock variable with the `clockVarPrefix`, also the `name`, the
  * `postfix` and step (depth) `step`.
  *
  * @param name Name of the variable.
  * @param postfix Clock value, i.e 'True' or 'False'.
  * @param step Step (depth) number.
  */
class SmtClockVariable (val name: String,
                        val postfix: String,
                        val step: Int) {

  /** Pretty print out. */

  override def toString: String = SmtClockVariable.clockVarPrefix + "_%s_%s_%s".format(name, step, postfix)
}

/**
 * Names have the form "clock_<name>_<step>_<postfix>". toString and the regex must keep the same
 * prefix and field order, or unapply stops recognising printed names.
 */
object SmtClockVariable {

  /** Prefix used in SMT variable creation. */
  val clockVarPrefix: String = "clock"

  /** The regular expression pattern used to recognize SMT clock variables. */
  val smtClockVariable: Regex = new Regex(clockVarPrefix + "_(.*)_(\\d+)_(.*)")

  /**
    * Given an input [[main.scala.incrementalTCG.ast.Symbol]] `variable`, a Clock value `postfix` and
    * an integer `step`, return an instance of [[SmtClockVariable]].
    *
    * @param variable [[main.scala.incrementalTCG.ast.Symbol]] that is used to get the name of the variable.
    * @param postfix Clock value, i.e 'True' or 'False'.
    * @param step Step (depth) number.
    * @return An instance of [[SmtClockVariable]].
    */
  def apply(variable: Symbol, postfix: String, step: Int): SmtClockVariable =
    new SmtClockVariable(variable.fullyQualifiedName, postfix, step)

  /**
    * Check whether an input string `input` is an instance of [[SmtClockVariable]].
    *
    * @param input Input string.
    * @return `Some((String, String, Int))`, if `input` is an instance of [[SmtClockVariable]], `None` otherwise.
    */
  def unapply(input: String): Option[(String, String, Int)] = {
    input match {
      // The name group is greedy, so the step is the last "_digits_" segment. For example,
      // "clock_a_2_5_True" gives name "a_2", step 5 and postfix "True". The groups come out as
      // name, step, postfix and are reordered to the constructor's (name, postfix, step).
      case smtClockVariable(name, step, postfix) => Some(name, postfix, step.toInt)
      case _ => None
    }
  }
}
