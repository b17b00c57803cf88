package main.scala.incrementalTCG.tcg.initial

import scala.util.matching.Regex

/**
  * Return a new [[SmtLocationRecorderVariable]] instance with given `step` and `sort`.
  * An [[SmtLocationRecorderVariable]] corresponds to the location recorder variable with the `prefix`, the `step`
  * and the `sort`.
  *
  * @param sort [[String]] instance that presents the sort of the variable.
  * @param step Step (depth) number.
  */
class SmtLocationRecorderVariable (val sort: String,
                                   val step: Int) {
  /** Pretty print out. */
  override def toString: String = SmtLocationRecorderVariable.prefix + "_%s_%s".format(step, sort)

}

/**
 * Names have the form "loc_<step>_<sort>". The printed form puts the step first, the reverse of
 * the constructor's (sort, step) order.
 */
object SmtLocationRecorderVariable {

  /** Prefix used in NTA Location variable creation. */
  val prefix: String = "loc"

  /** The regular expression pattern used to recognize NTA Location Recorder variables. */
  val smtLocationRecorderVariable: Regex = new Regex(prefix + "_(\\d+)_(.*)")

  /**
    * Given an input [[String]] `sort`, and an input Int `step`, return an instance of [[SmtLocationRecorderVariable]].
    *
    * @param sort [[String]] instance that presents the sort of the variable.
    * @param step Step (depth) number.
    * @return An instance of [[SmtLocationRecorderVariable]].
    */
  def apply(sort: String, step: Int): SmtLocationRecorderVariable = new SmtLocationRecorderVariable(sort, step)

  /**
    * Check whether an input string `input` is an instance of [[SmtLocationRecorderVariable]].
    *
    * @param input Input string.
    * @return `Some((String, Int))`, if `input` is an instance of [[SmtLocationRecorderVariable]], `None` otherwise.
    */
  def unapply(input: String): Option[(String, Int)] = {
    input match {
      // The step is the first digit run after "loc_", and the sort takes the rest, underscores
      // included. For example, "loc_3_P_Idle" gives ("P_Idle", 3), swapped back to constructor
      // order. Names starting "location_" never match, because "loc" must be followed directly by
      // "_".
      case smtLocationRecorderVariable(step, sort) => Some(sort, step.toInt)
      case _ => None
    }
  }

}
