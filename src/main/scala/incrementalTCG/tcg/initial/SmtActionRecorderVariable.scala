package main.scala.incrementalTCG.tcg.initial

import scala.util.matching.Regex

/**
  * Return a new [[SmtActionRecorderVariable]] instance with given `step`.
  * An [[SmtActionRecorderVariable]] corresponds to the action recorder variable with the `prefix`, `step`.
  *
  */
class SmtActionRecorderVariable(val step: Int) {
  /** Pretty print out. */
  override def toString: String = SmtActionRecorderVariable.prefix + "_%s".format(step)
}

/**
 * Names have the form "act_<step>". For example, step 7 prints as "act_7", and unapply reads
 * "act_7" back into 7.
 */
object SmtActionRecorderVariable {

  /** Prefix used in Action variable creation. */
  val prefix: String = "act"

  /** The regular expression pattern used to recognize NTA Action Recorder variables. */
  val smtActionRecorderVariable: Regex = new Regex(prefix + "_(\\d+)")

  /**
    * Given an input integer `step`, return an instance of [[SmtActionRecorderVariable]].
    *
    * @param step Step (depth) number.
    * @return An instance of [[SmtActionRecorderVariable]].
    */
  def apply(step: Int): SmtActionRecorderVariable = new SmtActionRecorderVariable(step)

  /**
    * Check whether an input string `input` is an instance of [[SmtActionRecorderVariable]].
    *
    * @param input Input string.
    * @return `Some(Int)`, if `input` is an instance of [[SmtActionRecorderVariable]], `None` otherwise.
    */
  def unapply(input: String): Option[Int] = {
    input match {
      // The regex must match the whole string, so "act_7x" or "act_" gives None. A digit run too
      // large for Int makes toInt throw NumberFormatException instead of returning None.
      case smtActionRecorderVariable(s) => Some(s.toInt)
      case _ => None
    }
  }
}
