/*
 * Models the language's simple types as SimpleType subclasses whose toString gives their text
 * form; IntType may carry bound expressions that can be cloned into another Scope, and ArrayType
 * pairs an inner type with an element-count expression.
 */
package main.scala.incrementalTCG.ast

/**
 * only some very simple types
 */
abstract class SimpleType {
  override
  def toString: String
}

class IntType(val low : Option[Expression] = None, val high : Option[Expression] = None) extends SimpleType {
  /**
   * Bounds print only when both are set, e.g. "int[0, 5] "; with either missing the result is "int
   * ", keeping the trailing space in both cases.
   */
  override def toString : String = {
    "int" +
      (if(low.isDefined && high.isDefined) {
        "[%s, %s] ".format(low.get.toString, high.get.toString)
      } else {
        " "
      })
  }
  def clone(scope: Scope) : IntType = IntType(scope, this)
}
object IntType {
  /**
   * Clones each bound that is set into scope; a missing bound stays None.
   */
  def apply(scope: Scope, copy : IntType) = {
    new IntType(copy.low.map(_.clone(scope)), copy.high.map(_.clone(scope)))
  }
  def apply(low : Option[Expression], high : Option[Expression]) = {
    new IntType(low , high)
  }
  def unapply(in: IntType) : (Option[Expression], Option[Expression]) = {
    (in.low, in.high)
  }
}

class ClockType extends SimpleType {
  override def toString : String = "clock"
}
object ClockType {
  def apply = {
    new ClockType
  }
}

class BoolType extends SimpleType {
  override def toString : String = "bool"
}
object BoolType {
  def apply = {
    new BoolType
  }
}

class VoidType extends SimpleType {
  override def toString : String = "void"
}
object VoidType {
  def apply = {
    new VoidType
  }
}

class ArrayType(val innerType : SimpleType, val numElements : Expression) extends SimpleType {
  /**
   * Prints only the inner type, so an array of bool renders as "bool" with no size.
   */
  override def toString() : String = innerType.toString()
}
object ArrayType {
  def apply(inner : SimpleType, numElems : Expression) : ArrayType = new ArrayType(inner, numElems)

  /**
   * A null argument gives None instead of throwing.
   */
  def unapply(t : ArrayType) = if(t != null) Some((t.innerType, t.numElements))
                               else           None
}
