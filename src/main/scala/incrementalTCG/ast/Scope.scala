package main.scala.incrementalTCG.ast

import scala.collection.mutable.ListBuffer

/** A scope of names: the global Nta, a template, a location, a transition or a function */
trait Scope {
  def getParentScope: Option[Scope]
  def getParameters: ParameterList
  def getDefinitions: SymbolTable
  def getName: Option[String]

  def addDefinition(s: Symbol) = getDefinitions.add(s)

  def appendParameter(v: Variable) = getParameters.getList += v

  /**
   * Definitions are searched before parameters; enclosing scopes are not searched.
   */
  def resolveLocal(name: String): Option[Symbol] =
    if (getDefinitions.isDefined(name)) Some(getDefinitions.get(name))
    else getParameters.getList.find(_.name == name)

  def resolve(name: String): Option[Symbol] = resolveLocal(name) match {
    case None => getParentScope.flatMap(_.resolve(name))
    case found => found
  }

  /**
   * The names of this scope and its enclosing scopes joined by ".", e.g. "P.t1"; unnamed scopes
   * are skipped, so the global scope gives None.
   */
  def fullyQualifiedScopeName: Option[String] = (getParentScope.flatMap(_.fullyQualifiedScopeName), getName) match {
    case (Some(p), Some(n)) => Some(p + "." + n)
    case (p, None) => p
    case (None, n) => n
  }

  /** The symbols of class cls defined in this scope and its enclosing scopes, outermost first */
  def getSymbols[T](cls: Class[T]): ListBuffer[T] = {
    val result = getParentScope.map(_.getSymbols(cls)).getOrElse(new ListBuffer[T]())
    result ++= getSymbolsLocal(cls)(_ => true)
  }

  def getSymbolsLocal[T](cls: Class[T])(pred: T => Boolean): Seq[T] =
    getDefinitions.getSymbols.filter(cls.isInstance).map(cls.cast).filter(pred)
}
