package main.scala.incrementalTCG.ast

import scala.collection.mutable
import scala.collection.mutable.{HashSet, ListBuffer}

/** A timed automaton template: parameters, local declarations, locations and transitions */
class Template(var name: String, parent: Scope) extends Scope {
  var parameters: ParameterList = new ParameterList()
  var declarations: SymbolTable = new SymbolTable()
  /** keyed by location id */
  var locations = new mutable.LinkedHashMap[String, Location]()
  var transitions = new ListBuffer[Transition]()
  /** id of the initial location */
  var init: String = null

  def getParentScope: Option[Scope] = Some(parent)
  def getParameters: ParameterList = parameters
  def getDefinitions: SymbolTable = declarations
  def getName: Option[String] = Some(name)

  def isAccepting(locName: String): Option[Boolean] = locations(locName).accepting

  def clone(parent: Scope): Template = clone(parent, name)

  /**
   * Parameters and declarations are cloned before the locations, and locations before the
   * transitions, since cloned expressions resolve their names in the new template.
   */
  def clone(parent: Scope, newName: String): Template = {
    val result = new Template(newName, parent)
    result.parameters = parameters.clone(result)
    result.declarations = declarations.clone(result, Some(result.declarations))
    locations.foreach(l => result.locations += (l._1 -> l._2.clone(result)))
    result.init = init
    transitions.foreach(t => result.transitions += t.clone(result))
    result
  }

  def toXml =
    <template>
      <name>{ name }</name>
      { if (parameters.getList.size > 0) <parameter>{ parameters.toString(", ") }</parameter> }
      <declaration>{ declarations.toString }</declaration>
      { locations.values.map(_.toXml) }
      <init ref={ init }/>
      { transitions.map(_.toXml) }
    </template>
}

object Template {
  /** action names of the transitions that synchronise in the given direction */
  private def getActions(t: Template, direction: String): HashSet[String] =
    t.transitions.filter(_.synchronisation.isDefined).map(Transition.getAction)
      .foldLeft(new HashSet[String]())((a, b) => if (b._2 == Some(direction)) a += b._1 else a)

  /** action names of the transitions that synchronise on input (?) */
  def getInputs(t: Template): HashSet[String] = getActions(t, "?")

  /** action names of the transitions that synchronise on output (!) */
  def getOutputs(t: Template): HashSet[String] = getActions(t, "!")

  /** channel, direction and index of each synchronisation, without repetitions */
  def getIO(t: Template): ListBuffer[(Channel, Option[String], Option[Int])] =
    t.transitions.filter(_.synchronisation.isDefined).map(Transition.getActionSym).distinct

  def getOutgoingTransitions(t: Template, location: Location): ListBuffer[Transition] =
    t.transitions.filter(_.source.name == location.name)
}
