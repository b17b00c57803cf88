package main.scala.incrementalTCG.ast

import scala.collection.mutable.ListBuffer

/** The parameters of a template or function, in declaration order */
class ParameterList {
  private val list = new ListBuffer[Variable]()

  def getList: ListBuffer[Variable] = list

  def toString(sep: String): String = list.mkString(sep)

  def clone(scope: Scope): ParameterList = {
    val result = new ParameterList()
    list.foreach(v => result.getList += v.clone(scope))
    result
  }
}
