/*
 * Defines the symbols of the AST: channels, typedefs, constants, variables and functions, each
 * holding a mutable name, an optional owning scope and its companion object. Each kind prints
 * itself back as source text through toString. Each kind copies itself into another scope through
 * clone, which hands off to the companion's apply(owner, copy). Function is both a symbol and a
 * scope, so cloning it also re-homes its parameters, local symbols and body expressions under the
 * new copy.
 */
package main.scala.incrementalTCG.ast

import main.scala.incrementalTCG.main.TcgUtils
import org.antlr.runtime.Token

/** Base class for all symbols */
abstract class Symbol(anOwner:Option[Scope], aName:String, aCompanion:AnyRef) {
  var name = aName
  val companion = aCompanion
  val owner = anOwner
  def toString():String;
  def fullyQualifiedName:String = {
    // The owner's scope name is treated as an Option. With no owner, or an owner without a name,
    // the plain name is returned; owner name "P" and name "x" give "P.x".
    val prefix = if (owner.isDefined) owner.get.fullyQualifiedScopeName else None
    if (prefix.isDefined) prefix.get+"."+name else name
  }
  /**
   * Calling clone on a kind that does not override it throws IllegalAccessError.
   */
  def clone(scope:Scope):Symbol = throw new IllegalAccessError()
}

object Symbol {
  def unapply(obj: Symbol):
  Option[String] = Some(obj.name)
}

/** A channel or an array of channels */
class Channel(anOwner:Option[Scope], aName:String, val multiplicity:Option[Expression]) extends Symbol(anOwner,aName,Channel) {

  override def toString():String =
    "chan %s%s;".format(name, multiplicity.foldLeft("")((a,b) => a+"["+b.toString+"]"))

  override def clone(scope:Scope):Channel = Channel(Some(scope), this)
}

object Channel {
  def apply(anOwner:Option[Scope], copy: Channel): Channel =
    // The multiplicity expression is cloned into anOwner.get, so anOwner must be Some whenever the
    // copied channel has a multiplicity.
    new Channel(anOwner, copy.name, if (copy.multiplicity.isDefined)
      Some(copy.multiplicity.get.clone(anOwner.get))
    else
      None)

  def apply(anOwner:Option[Scope], name:String):Channel =
    new Channel(anOwner, name, None)

  def apply(anOwner:Option[Scope], name:String, mult:Option[Expression]):Channel =
    new Channel(anOwner, name, mult)

  def apply(anOwner:Option[Scope], t:Token, mult:Option[Expression]):Channel =
    new Channel(anOwner, t.getText, mult)

  def unapply(obj: Channel): Option[Tuple2[String, Option[Expression]]] =
    // A null channel yields None, so a pattern match simply fails instead of dereferencing null.
    if (obj == null)
      None
    else
      Some((obj.name, obj.multiplicity))
}

/** A new (named) type definition (typedef) */
class NamedType(anOwner:Option[Scope], aName:String, var aType:SimpleType) extends Symbol(anOwner,aName,NamedType) {

  override def toString():String = "typedef %s %s;".format(aType.toString, name)

  override def clone(scope:Scope):NamedType = NamedType(Some(scope), this)
}

object NamedType {
  def apply(anOwner:Option[Scope], copy: NamedType) =
    // The copy shares the same aType reference; nothing is cloned.
    new NamedType(anOwner, copy.name, copy.aType)

  def apply(anOwner:Option[Scope], aName:String, aType:SimpleType) =
    new NamedType(anOwner, aName, aType)

  def unapply(x : NamedType): Option[Tuple2[String,SimpleType]] =
    Some((x.name, x.aType))
}

/** Base for symbols which hold a value */
abstract class TypedValue(anOwner:Option[Scope], aName:String, aCompanion:AnyRef, val aType:SimpleType)
  extends Symbol(anOwner,aName, aCompanion)

/** Constant definition */
class NamedConstant(anOwner:Option[Scope], aName:String, aType:SimpleType, val value:Expression)
  extends TypedValue(anOwner,aName,NamedConstant,aType) {

  override def toString():String = "const %s %s = %s;".format(aType.toString, name, value.toString())

  override def clone(scope:Scope) = NamedConstant(Some(scope), this)
}

object NamedConstant {
  def apply(anOwner:Option[Scope], copy: NamedConstant) =
    // The value expression is shared with the source constant, not cloned as Channel clones its
    // multiplicity.
    new NamedConstant(anOwner, copy.name, copy.aType, copy.value)

  def apply(anOwner:Option[Scope], aName:String, aType:SimpleType, aValue:Expression) =
    new NamedConstant(anOwner, aName, aType, aValue)

  def unapply(in: NamedConstant): Option[Tuple3[String,SimpleType,Expression]] =
    Some((in.name, in.aType, in.value))
}

/** Variables: conditions, state variables and function parameters */
class Variable(anOwner:Option[Scope], aName:String, aType:SimpleType, val modifier:String, val initExpr:Option[Int])
  extends TypedValue(anOwner,aName,Variable,aType) {

  /**
   * Modifier and name are XML-escaped. Array types append "[size]" from the ArrayType's second
   * field, and an initial value appends " = v". Unlike the other kinds, no semicolon is added.
   */
  override def toString():String =
    "%s %s %s%s%s".format(
      xml.Utility.escape(modifier),
      aType.toString,
      xml.Utility.escape(name), (
        aType match {
          case ArrayType(x, y) => "[%s]".format(y.toString)
          case _ => ""
        }
        ), (
        initExpr match {
          case Some(v) => " = %s".format(v)
          case None => ""
        }))

  override def clone(scope:Scope) = Variable(Some(scope), this)
}

object Variable {
  def apply(anOwner:Option[Scope], copy: Variable):Variable =
    new Variable(anOwner, copy.name, copy.aType, copy.modifier, copy.initExpr)

  def apply(anOwner:Option[Scope], name:String, aType:SimpleType, modifier:String, initExpr:Option[Int]):Variable =
    new Variable(anOwner, name, aType, modifier, initExpr)

  /**
   * initExpr is left out. The result type is Some, so matching a Variable with this extractor
   * never fails.
   */
  def unapply(in: Variable): Some[Tuple3[String,SimpleType,String]] =
    Some((in.name, in.aType, in.modifier))
}

class Function(aName:String, val parent:Scope, val returnType:SimpleType)
  extends Symbol(Some(parent), aName, Function) with Scope {
  var parameters: ParameterList = new ParameterList()
  var symbols: SymbolTable = new SymbolTable()
  var body = new collection.mutable.ListBuffer[Expression]()

  def getParentScope: Option[Scope] = Some(this.parent)
  def getParameters: ParameterList = this.parameters
  def getDefinitions: SymbolTable = this.symbols
  /**
   * Returns the constructor's name, so it will differ from the name field if that field is later
   * reassigned.
   */
  def getName: Option[String] = Some(aName)

  override def toString():String =
    "%s%s %s(%s) {%s%s}%s".format(TcgUtils.newLine,
      returnType.toString(),
      name,
      parameters.toString(","),
      TcgUtils.newLine,
      body.map(f => f.toString()+";"+TcgUtils.newLine).foldLeft("")((a,b) => a+b),
      TcgUtils.newLine)

  override def clone(parent:Scope) = Function(this, parent)
}

object Function {
  def apply(name:String, parent:Scope, returnType:SimpleType):Function = {
    new Function(name, parent, returnType)
  }

  /**
   * The new function is built first so that its parameters, symbols and body can be cloned with it
   * as their scope. The symbol table clone is also given the new function's fresh empty table.
   */
  def apply(copy:Function, parent:Scope) = {
    val result = new Function(copy.name, parent, copy.returnType)
    result.parameters = copy.parameters.clone(result)
    result.symbols = copy.symbols.clone(result, Some(result.symbols))
    result.body = copy.body.map((v) => v.clone(result))
    result
  }
}
