/*
 * Names per-step SMT time-delay variables "tdel_<step>" and, through the extractor, parses such
 * names back to their step number.
 */
package main.scala.incrementalTCG.tcg.initial

class SmtTimeDelayRecorderVariable(val step: Int) {
  override def toString():String = SmtTimeDelayRecorderVariable.prefix +
    "_%s".format(step)
}

object SmtTimeDelayRecorderVariable {
  val prefix = "tdel"
  def apply(step:Int) = new SmtTimeDelayRecorderVariable(step)

  val smtTimeDelayRecorderVariable = new scala.util.matching.Regex(prefix +
    """_(\d+)""")

  /**
   * The regex must match the whole string, so "tdel_7" gives Some(7) but "tdel_7a" gives None.
   */
  def unapply(input:String):Option[Int] = input match {
    case smtTimeDelayRecorderVariable(s) => Some(s.toInt)
    case _ => None
  }
}
