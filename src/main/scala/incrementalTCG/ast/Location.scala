package main.scala.incrementalTCG.ast

import scala.collection.immutable.HashSet
import main.scala.incrementalTCG.compiler.parser.UppaalParserHelper

class Location(val locationName: Option[String] = None, var urgent: Option[String] = None, val committed: Option[String] = None, 
    var x:Option[String] = None, val color: Option[String] = None, var y:Option[String] = None, id: String, scope: Scope) extends Symbol(Some(scope), id, Location) with Scope{
  
  def getParentScope: Option[Scope] = Some(scope)
  
  def getParameters: ParameterList =  new ParameterList()
  
  def getDefinitions: SymbolTable = symbols
  
  def getName: Option[String] = locationName
  
  var symbols: SymbolTable = new SymbolTable
  var invariant: Option[Expression] = None
  var accepting: Option[Boolean] = None
  
  var outgoingTransitions = HashSet[Transition]()
  var incomingTransitions = HashSet[Transition]()
  
  def toXml = {
    <location id={name} x={x.getOrElse("0")} y={y.getOrElse("0")}>
				{if (locationName.isDefined) <name>{locationName.get}</name>}
				{if (invariant.isDefined) <label kind="invariant">{invariant.get.toString}</label>}
				{if (urgent.isDefined) <urgent/>}
				{if (committed.isDefined) <committed/>}
			</location>
  }
  
  override def toString = "%s".format(toXml)
  
  override def clone(parent:Scope): Location = {
    var result = new Location(locationName,urgent,committed, x, color, y, this.name,parent)
    result.symbols = this.symbols.clone(result, Some(result.symbols))
    result.invariant = this.invariant match { 
      case Some(x) => Some(x.clone(result))
      case None    => None
    }
    result.accepting = accepting
    //we can't clone transitions here, as their source and target locations might not have been cloned yet 
    //-> transition cloning must be done at template level
    return result
  }
}

object Location {
  
  def parseLabel(l: Location)(label: main.scala.xmlparsing.Label): Unit = {
    val stringValue = label.mixed.foldLeft("")((f,r) => f + r.value.toString)
    label.kind match {
        case "invariant" => l.invariant = UppaalParserHelper.parseExpression(stringValue,l)
        case _ => {}
      }
  }
  
  def apply(input: main.scala.xmlparsing.Location, scope: Scope): Location = {
    val result = new Location(input.name match {case Some(x) => Some(x.mixed.foldLeft("")((g,r) => g + r.value.toString)) case None => None}
    ,input.urgent,input.committed, input.x, input.color, input.y, input.id, scope)

    input.label.foreach(parseLabel(result))
    return result
  }
  
  def apply(name:String, scope:Scope) = {
    new Location(Some(name), None, None, None, None, None, name, scope)
  }
}
