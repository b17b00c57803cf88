package main.scala.incrementalTCG.tcg.initial

import main.scala.incrementalTCG.ast.Symbol

import scala.util.matching.Regex

/**
  * Return a new [[SmtGlobalVariable]] instance with given `name`, `postfix` and `step`.
  * An [[SmtGlobalVariable]] corresponds to the global variable with the `globalVarPrefix`, also the `name`, the
  * `postfix` and step (depth) `step`.
  *
  * @param name Name of the variable.
  * @param postfix Ticks of corresponding clock.
  * @param step Step (depth) number.
  */
class SmtGlobalVariable (val name: String,
                         val postfix: String,
                         val step: Int) {
  /** Pretty print out. */

  override def toString: String = SmtGlobalVariable.globalVarPrefix + "_%s_%s_%s".format(name, step, postfix)
}

/**
 * This uses the same layout as clock variables but with prefix "gVar":
 * "gVar_<name>_<step>_<postfix>". toString and the regex must agree on it.
 */
object SmtGlobalVariable {

  /** Prefix used in SMT variable creation. */
  val globalVarPrefix: String = "gVar"

  /** The regular expression pattern used to recognize SMT global variables. */
  val smtGlobalVariable: Regex = new Regex(globalVarPrefix + "_(.*)_(\\d+)_(.*)")

  /**
    * Given an input [[main.scala.incrementalTCG.ast.Symbol]] `variable`, a [[String]] `postfix`, and an integer `step`,
    * return an instance of [[SmtGlobalVariable]].
    *
    * @param variable [[main.scala.incrementalTCG.ast.Symbol]] that is used to get the name of the variable.
    * @param postfix Ticks of corresponding clock.
    * @param step Step (depth) number.
    * @return An instance of [[SmtGlobalVariable]].
    */
  def apply(variable: Symbol, postfix: String, step: Int): SmtGlobalVariable =
    new SmtGlobalVariable(variable.fullyQualifiedName, postfix, step)

  /**
    * Check whether an input string `input` is an instance of [[SmtGlobalVariable]].
    *
    * @param input Input string.
    * @return `Some((String, String, Int))`, if `input` is an instance of [[SmtGlobalVariable]], `None` otherwise.
    */
  def unapply(input: String): Option[(String, String, Int)] = {
    input match {
      // The regex must match the whole string, and the greedy name group leaves the step on the
      // last "_digits_" run. For example, "gVar_x_1_3_0" gives ("x_1", "0", 3). A step beyond Int
      // range throws instead of returning None.
      case smtGlobalVariable(name, step, postfix) => Some(name, postfix, step.toInt)
      case _ => None
    }
  }
}
