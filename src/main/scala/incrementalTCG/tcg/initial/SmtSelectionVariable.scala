package main.scala.incrementalTCG.tcg.initial

import main.scala.incrementalTCG.ast.Symbol

import scala.util.matching.Regex

/**
  * Return a new [[SmtSelectionVariable]] instance with given `name`, `postfix` and `step`.
  * An [[SmtSelectionVariable]] corresponds to the selection variable with the `selectionVarPrefix`, also the `name`,
  * the `postfix` and step (depth) `step`.
  *
  * @param name Name of the variable.
  * @param postfix Ticks of corresponding clock.
  * @param step Step (depth) number.
  */
class SmtSelectionVariable (val name: String,
                            val postfix: String,
                            val step: Int) {

  /** Pretty print out. */

  override def toString: String = SmtSelectionVariable.selectionVarPrefix + "_%s_%s_%s".format(name, step, postfix)
}

/**
 * Names have the form "sVar_<name>_<step>_<postfix>". The "sVar" prefix keeps them apart from
 * "gVar" names, which share the same layout.
 */
object SmtSelectionVariable {

  /** Prefix used in SMT variable creation. */
  val selectionVarPrefix: String = "sVar"

  /** The regular expression pattern used to recognize SMT selection variables. */
  val smtSelectionVariable: Regex = new Regex(selectionVarPrefix + "_(.*)_(\\d+)_(.*)")

  /**
    * Given an input [[main.scala.incrementalTCG.ast.Symbol]] `variable`, a [[String]] `postfix`, and an integer `step`,
    * return an instance of [[SmtSelectionVariable]].
    *
    * @param variable [[main.scala.incrementalTCG.ast.Symbol]] that is used to get the name of the variable.
    * @param postfix Ticks of corresponding clock.
    * @param step Step (depth) number.
    * @return An instance of [[SmtSelectionVariable]].
    */
  def apply(variable: Symbol, postfix: String, step: Int): SmtSelectionVariable =
    new SmtSelectionVariable(variable.fullyQualifiedName, postfix, step)

  /**
    * Check whether an input string `input` is an instance of [[SmtSelectionVariable]].
    *
    * @param input Input string.
    * @return `Some((String, String, Int))`, if `input` is an instance of [[SmtSelectionVariable]], `None` otherwise.
    */
  def unapply(input: String): Option[(String, String, Int)] = {
    input match {
      // The regex must match the whole string, and a greedy name group leaves the step on the last
      // "_digits_" run. For example, "sVar_s_4_9_1" gives ("s_4", "1", 9). A step beyond Int range
      // throws from toInt.
      case smtSelectionVariable(name, step, postfix) => Some(name, postfix, step.toInt)
      case _ => None
    }
  }
}
