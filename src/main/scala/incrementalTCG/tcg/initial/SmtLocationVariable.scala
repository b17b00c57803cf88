package main.scala.incrementalTCG.tcg.initial

import main.scala.incrementalTCG.ast.Location

import scala.util.matching.Regex

/**
  * Return a new [[SmtLocationVariable]] instance with given `name`, `postfix` and `step`.
  * An [[SmtLocationVariable]] corresponds to the location variable with the `locationVarPrefix`, also the `name`,
  * `postfix` and step (depth) `step`.
  *
  * @param name Name of the variable.
  * @param postfix [[String]] instance that presents the postfix of the variable.
  * @param step Step (depth) number.
  */
class SmtLocationVariable (val name: String,
                           val postfix: String,
                           val step: Int) {

  /** Pretty print out. */

  override def toString: String = SmtLocationVariable.locationVarPrefix + "_%s_%s_%s".format(name, step, postfix)
}

/**
 * Names have the form "location_<name>_<step>_<postfix>". Unlike the Symbol-based variables, apply
 * takes the name from Location.name.
 */
object SmtLocationVariable {

  /** Prefix used in SMT variable creation. */
  val locationVarPrefix: String = "location"

  /** The regular expression pattern used to recognize SMT location variables. */
  val smtLocationVariable: Regex = new Regex(locationVarPrefix + "_(.*)_(\\d+)_(.*)")

  /**
    * Given an input [[main.scala.incrementalTCG.ast.Location]] `location`, a [[String]] `postfix` and an integer
    * `step`, return an instance of [[SmtLocationVariable]].
    *
    * @param location [[main.scala.incrementalTCG.ast.Location]] that is used to get the name of the variable.
    * @param postfix [[String]] instance that presents the postfix of the variable.
    * @param step Step (depth) number.
    * @return An instance of [[SmtLocationVariable]].
    */
  def apply(location: Location, postfix: String, step: Int): SmtLocationVariable =
    // The name comes from Location.name, not a fully qualified name. Two locations sharing a name
    // at the same step and postfix therefore print to the same string.
    new SmtLocationVariable(location.name, postfix, step)

  /**
    * Check whether an input string `input` is an instance of [[SmtLocationVariable]].
    *
    * @param input Input string.
    * @return `Some((String, String, Int))`, if `input` is an instance of [[SmtLocationVariable]], `None` otherwise.
    */
  def unapply(input: String): Option[(String, String, Int)] = {
    input match {
      // The greedy name group puts the step on the last "_digits_" segment. For example,
      // "location_L_1_2_x" gives ("L_1", "x", 2). Groups are reordered from name, step, postfix to
      // constructor order.
      case smtLocationVariable(name, step, postfix) => Some(name, postfix, step.toInt)
      case _ => None
    }
  }
}
