/*
 * Converts numeric text to Double, accepting decimals or fractions, so "3/4" yields 0.75.
 */
package main.scala.incrementalTCG.main

object TcgUtils {
  def newLine = sys.props("line.separator")

  def convertToDouble(input : String) : Double = {
    val rational = """(\d+)/(\d+)""".r
    input match {
       case rational(s1,s2) => s1.toDouble / s2.toDouble
       case x => x.toDouble 
    }
  }
}
