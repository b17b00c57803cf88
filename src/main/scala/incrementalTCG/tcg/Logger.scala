/*
 * Prints captioned debug blocks and timestamped timing messages to standard output, each gated by
 * its own constant flag.
 */
package main.scala.incrementalTCG.tcg

import java.util.Calendar

object Logger {
  private val m_timingOutput = true;
  private val m_debugOutput = true;
  
  def log(caption : String, output: String) =
    if (m_debugOutput) {
      println("*****%s*********".format(caption))
      println(output)
    }
  
  def logTime(msg : String) = 
    if (m_timingOutput) {
      println("%s: %s".format(Calendar.getInstance().getTime(), msg))
    }    
}
