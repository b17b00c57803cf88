/*
 * Defines the expression tree used for guards and clock constraints: binary and prefix unary
 * operators over identifiers, constants, literals and expression lists. Each companion's
 * apply(resolve, copy) deep-copies a node and rebinds identifiers to symbols looked up by name,
 * which is how Expression.clone(scope) moves a tree into another scope. Printed forms are cached
 * in lazy vals, and the simplified form alone decides equals and hashCode. BinOp carries the clock
 * logic: it splits conjunctions of comparisons into parts that bound a named clock from above or
 * below or fix it, and rewrites those parts by shifting their constants. Leaves answer None or
 * return themselves, so the recursion ends there.
 */
package main.scala.incrementalTCG.ast

import scala.collection.mutable.ListBuffer

/**
 * By default leaf visits do nothing, and binary and unary nodes descend into their operands, left
 * before right. An ExpressionList throws UnsupportedOperationException, so a visitor that may meet
 * lists must override that method. An override of the BinOp or UnOpFront method that does not call
 * super stops the descent at that node.
 */
trait ExpressionVisitor{
  def visit(id : IdentifierExpression) {}
  def visit(const : ConstantExpression) {}
  def visit(lit : LiteralExpression) {}

  def visit(bin : BinOp) {
    bin.left.visit(this)
    bin.right.visit(this)
  }
  def visit(un : UnOpFront) {
    un.child.visit(this)
  }
  def visit(list : ExpressionList) {
    throw new UnsupportedOperationException()
  }
}

object BinOp{
  /**
   * The copy keeps the operator and clones both operands through resolve, so identifiers are
   * rebound and a failed lookup in either subtree throws from IdentifierExpression's factory.
   */
  def apply(resolve : String => Option[Symbol], copy : BinOp) : BinOp = new BinOp(copy.operator, copy.left.clone(resolve), copy.right.clone(resolve))
  def apply(op : String, left : Expression, right : Expression) : BinOp = new BinOp(op, left, right)
}

/**
 * A binary operation like a + b
 * @param operator the operator as string
 * @param left left hand side operand
 * @param right right hand side operand
 */
class BinOp(val operator : String, var left : Expression, var right : Expression) extends Expression {
  override def clone(mapping: (String) => Option[Symbol]): BinOp = BinOp(mapping, this)

  /**
   * @inheritdoc
   */
  override lazy val stringSimple : String = left.toStringSimple + " " + operator + " " + right.toStringSimple

  /**
   * @inheritdoc
   */
  override lazy val string : String =
    "(%s) %s (%s)".format(left.toString, operator, right.toString)

  /**
   * @inheritdoc
   */
  override def toString() : String = string
  /**
   * @inheritdoc
   */
  override def toStringSimple : String = stringSimple

  /**
   * Builds a new node rather than assigning left or right. stringSimple and string are lazy vals
   * fixed at first use, so assigning left or right afterwards would leave toString, equals and
   * hashCode reflecting the old operands.
   */
  override def substitute(renaming: (String, String)): Expression = new BinOp(operator, left.substitute(renaming), right.substitute(renaming))

  /**
   * Collects identifier names from the left subtree and then the right, e.g. "(x) < (y)" with
   * List() gives List(x, y). The list is handed to both sides, so its elements appear in both
   * halves of the result; the callers in this class pass List().
   */
  def giveIdent(list: List[String]): List[String] = left.giveIdent(list) ::: right.giveIdent(list)

  /**
   * True when an identifier named exactly clk occurs in either subtree; constants and literals
   * never match.
   */
  def contains(clk : String) : Boolean = {
    if (left.contains(clk) || right.contains(clk))
      return true
    else false
  }

  override def visit(visitor: ExpressionVisitor) {
    visitor.visit(this)
  }

  /**
   * Keeps the comparisons that bound clk from above: clk on the left of <, <= or ==, or on the
   * right of >, >= or ==. An equality becomes a <= with the clk side first, so "x == 5" and "5 ==
   * x" both give "x <= 5", while "x < 5" or "5 > x" are returned as they are. Under a conjunction
   * the guards of both sides are joined by the same operator, or the one side that has a guard is
   * returned. Comparisons without clk and other operators give None.
   */
  def enablingGuard(clk : String) : Option[Expression] = {
    if (((left.giveIdent(List()).contains(clk)) && (operator == "<" || operator == "<=" || operator == "==")) || ((right.giveIdent(List()).contains(clk)) && (operator == ">" || operator == ">=" || operator == "==")))
      if (operator == "==" && ((right.giveIdent(List()).contains(clk))))
        return Some(BinOp("<=", right, left))
      else if (operator == "==" && ((left.giveIdent(List()).contains(clk))))
        return Some(BinOp("<=", left, right))
      else
        return Some(this)
    else if (operator == "and" || operator == "&" || operator == "&&"){
      if (left.enablingGuard(clk).isDefined && right.enablingGuard(clk).isDefined)
        return Some(BinOp(operator, left.enablingGuard(clk).get, right.enablingGuard(clk).get))
      else if (left.enablingGuard(clk).isDefined)
        return left.enablingGuard(clk)
      else if (right.enablingGuard(clk).isDefined)
        return right.enablingGuard(clk)
      else
        return None
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else return None
  }

  /**
   * Mirror of enablingGuard for comparisons that bound clk from below: clk on the left of >, >= or
   * ==, or on the right of <, <= or ==. An equality becomes a <= with clk second, so "x == 5"
   * gives "5 <= x". Conjunctions combine as in enablingGuard.
   */
  def takenGuard(clk : String) : Option[Expression] = {
    if (((left.giveIdent(List()).contains(clk)) && (operator == ">" || operator == ">=" || operator == "==")) || ((right.giveIdent(List()).contains(clk)) && (operator == "<" || operator == "<=" || operator == "==")))
      if (operator == "==" && ((left.giveIdent(List()).contains(clk))))
        return Some(BinOp("<=", right, left))
      else if (operator == "==" && ((right.giveIdent(List()).contains(clk))))
        return Some(BinOp("<=", left, right))
      else
        return Some(this)
    else if (operator == "and" || operator == "&" || operator == "&&"){
      if (left.takenGuard(clk).isDefined && right.takenGuard(clk).isDefined)
        return Some(BinOp(operator, left.takenGuard(clk).get, right.takenGuard(clk).get))
      else if (left.takenGuard(clk).isDefined)
        return left.takenGuard(clk)
      else if (right.takenGuard(clk).isDefined)
        return right.takenGuard(clk)
      else
        return None
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else return None
  }

  /**
   * Keeps only equalities that mention clk and turns each so that clk is on the right: "x == 5"
   * gives "5 == x" and "5 == x" stays. Inequalities give None, and conjunctions combine as in
   * enablingGuard.
   */
  def equalGuard(clk : String) : Option[Expression] = {
    if (((left.giveIdent(List()).contains(clk)) && (operator == "==")) || ((right.giveIdent(List()).contains(clk)) && (operator == "==")))
      if (operator == "==" && ((left.giveIdent(List()).contains(clk))))
        return Some(BinOp("==", right, left))
      else if (operator == "==" && ((right.giveIdent(List()).contains(clk))))
        return Some(BinOp("==", left, right))
      else
        return Some(this)
    else if (operator == "and" || operator == "&" || operator == "&&"){
      if (left.equalGuard(clk).isDefined && right.equalGuard(clk).isDefined)
        return Some(BinOp(operator, left.equalGuard(clk).get, right.equalGuard(clk).get))
      else if (left.equalGuard(clk).isDefined)
        return left.equalGuard(clk)
      else if (right.equalGuard(clk).isDefined)
        return right.equalGuard(clk)
      else
        return None
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else return None
  }

  /**
   * Accepts the same comparisons as takenGuard and returns only the operand on the other side,
   * dropping the operator: "x >= 3" and "3 < x" both give "3". Under a conjunction the found
   * operands are joined by the conjunction operator, so "x >= 3 && x == 7" gives a node printing
   * "(3) && (7)".
   */
  def getUpperBound(clk : String) : Option[Expression] = {
    if (((left.giveIdent(List()).contains(clk)) && (operator == ">" || operator == ">=" || operator == "==")) || ((right.giveIdent(List()).contains(clk)) && (operator == "<" || operator == "<=" || operator == "==")))
    {
      if (operator == "=="){
        Some(BinOp("and", BinOp("<=", left, right), BinOp("<=", right, left)))
      }
      if (left.giveIdent(List()).contains(clk))
        return Some(right)
      else
        return Some(left)
    }
    else if (operator == "and" || operator == "&" || operator == "&&"){
      if (left.getUpperBound(clk).isDefined && right.getUpperBound(clk).isDefined)
        return Some(BinOp(operator, left.getUpperBound(clk).get, right.getUpperBound(clk).get))
      else if (left.getUpperBound(clk).isDefined)
        return left.getUpperBound(clk)
      else if (right.getUpperBound(clk).isDefined)
        return right.getUpperBound(clk)
      else
        return None
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else return None
  }

  /**
   * Accepts the same comparisons as enablingGuard and likewise returns just the other operand: "x
   * <= 7" gives "7". Conjunctions combine as in getUpperBound.
   */
  def getLowerBound(clk : String) : Option[Expression] = {
    if (((left.giveIdent(List()).contains(clk)) && (operator == "<" || operator == "<=" || operator == "==")) || ((right.giveIdent(List()).contains(clk)) && (operator == ">" || operator == ">=" || operator == "==")))
    {
      if (left.giveIdent(List()).contains(clk))
        return Some(right)
      else
        return Some(left)
    }
    else if (operator == "and" || operator == "&" || operator == "&&"){
      if (left.getLowerBound(clk).isDefined && right.getLowerBound(clk).isDefined)
        return Some(BinOp(operator, left.getLowerBound(clk).get, right.getLowerBound(clk).get))
      else if (left.getLowerBound(clk).isDefined)
        return left.getLowerBound(clk)
      else if (right.getLowerBound(clk).isDefined)
        return right.getLowerBound(clk)
      else
        return None
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else return None
  }

  /**
   * Rewrites each comparison on clk by calling addD on one of the supplied constraint sets,
   * passing the comparison's other operand as the constant together with its operator. "x >= 2"
   * and "2 <= x" use allLowerConstraints, while "x <= 2" and "2 >= x" use allUpperConstraints. An
   * equality uses both, joined by "and". Example: "x >= 2" with allLowerConstraints "x >= 1" gives
   * "x >= 3". In a conjunction only the sides mentioning clk are rewritten. Any other node, such
   * as a comparison without clk, is printed to standard output and returned unchanged.
   */
  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression = {
    if (((left.giveIdent(List()).contains(clk)) && (operator == ">" || operator == ">=" || operator == "<" || operator == "<=" || operator == "==")) || ((right.giveIdent(List()).contains(clk)) && (operator == "<" || operator == "<=" || operator == ">" || operator == ">=" || operator == "==")))
    {
      if (left.giveIdent(List()).contains(clk) && (operator == ">" || operator == ">="))
        return allLowerConstraints.addD(clk, right, operator)
      else if (left.giveIdent(List()).contains(clk) && (operator == "<" || operator == "<="))
        return allUpperConstraints.addD(clk, right, operator)
      else if (right.giveIdent(List()).contains(clk) && (operator == ">" || operator == ">="))
        return allUpperConstraints.addD(clk, left, operator)
      else if (right.giveIdent(List()).contains(clk) && (operator == "<" || operator == "<="))
        return allLowerConstraints.addD(clk, left, operator)
      else if(right.giveIdent(List()).contains(clk) && (operator == "=" || operator == "=="))
        return BinOp("and", allUpperConstraints.addD(clk, left, operator), allLowerConstraints.addD(clk, left, operator))
      else if(left.giveIdent(List()).contains(clk) && (operator == "=" || operator == "=="))
        return BinOp("and", allUpperConstraints.addD(clk, right, operator), allLowerConstraints.addD(clk, right, operator))
      else
        ???
    }
    else if ((operator == "and" || operator == "&" || operator == "&&") && right.giveIdent(List()).contains(clk) && left.giveIdent(List()).contains(clk))
    {
      return BinOp(operator, left.replaceFutureConstraint(clk, allUpperConstraints, allLowerConstraints), right.replaceFutureConstraint(clk, allUpperConstraints, allLowerConstraints))
    }
    else if ((operator == "and" || operator == "&" || operator == "&&") && left.giveIdent(List()).contains(clk))
    {
      return BinOp(operator, left.replaceFutureConstraint(clk, allUpperConstraints, allLowerConstraints), right)
    }
    else if ((operator == "and" || operator == "&" || operator == "&&") && right.giveIdent(List()).contains(clk))
    {
      return BinOp(operator, left, right.replaceFutureConstraint(clk, allUpperConstraints, allLowerConstraints))
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else {
      println("huh?" + this)
      return this
    }
  }

  /**
   * Returns one equality between a clock-typed identifier and another operand, with the clock
   * moved to the left: "5 == x" gives "x == 5". A conjunction searches its right side before its
   * left and the first hit wins, so the rightmost equality is returned. This method takes no clk,
   * so any clock matches. The identifier's symbol must be a Variable, otherwise the cast throws
   * ClassCastException.
   */
  def getEqualConstraint : Option[Expression] = {
    if (operator == "and" || operator == "&" || operator == "&&"){
      if (right.getEqualConstraint.isDefined)
        return right.getEqualConstraint
      else if (left.getEqualConstraint.isDefined)
        return left.getEqualConstraint
      else
        return None
    }
    else if (operator == "==" && right.isInstanceOf[IdentifierExpression] && right.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType])
      return Some(BinOp("==", right, left))
    else if (operator == "==" && left.isInstanceOf[IdentifierExpression] && left.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType])
        return Some(BinOp("==", left, right))
    else
      return None
  }

  /**
   * Shifts every comparison in a conjunction by the integer const. The clock must sit directly on
   * one side as a ClockType identifier, and the other side and const must parse as Int, else toInt
   * throws NumberFormatException. The clock is found by its type, so clk is not consulted. The
   * operator is merged with oper so that a strict side wins: "x <= 5" with const "3" and oper "<"
   * gives "x < 8". Pairs missing from the table keep this node's operator.
   */
  def addD(clk : String, const : Expression, oper : String) : Expression = {
    if (operator == "and" || operator == "&" || operator == "&&"){
      return BinOp(operator, left.addD(clk, const, oper), right.addD(clk, const, oper))
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else {
      val op =
        if (operator == "<" && oper == "<") "<"
        else if (operator == "<=" && oper == "<") "<"
        else if (operator == "<" && oper == "<=") "<"
        else if (operator == "<=" && oper == "<=") "<="
        else if (operator == ">" && oper == ">") ">"
        else if (operator == ">=" && oper == ">") ">"
        else if (operator == ">" && oper == "<=") ">"
        else if (operator == ">=" && oper == ">=") ">="
        else operator

      if (left.isInstanceOf[IdentifierExpression] && left.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType])
        return BinOp(op, left, new ConstantExpression((const.toString.toInt + right.toString.toInt).toString))
      else if (right.isInstanceOf[IdentifierExpression] && right.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType])
        return BinOp(op, new ConstantExpression((const.toString.toInt + left.toString.toInt).toString), right)
      else
        ???
    }
  }

  /**
   * Same shape and operator table as addD, but it subtracts symbolically instead of adding
   * integers. For example, "x <= 5" with const "3" and oper "<=" gives a node printing "(x) <=
   * ((5) - (3))". A comparison without a bare clock identifier on either side is returned
   * unchanged.
   */
  def minusD(clk : String, const : Expression, oper : String) : Expression = {
    if (operator == "and" || operator == "&" || operator == "&&"){
      return BinOp(operator, left.minusD(clk, const, oper), right.minusD(clk, const, oper))
    }
    else if (operator == "or" || operator == "|" || operator == "||")
      ???
    else {
      val op =
        if (operator == "<" && oper == "<") "<"
        else if (operator == "<=" && oper == "<") "<"
        else if (operator == "<" && oper == "<=") "<"
        else if (operator == "<=" && oper == "<=") "<="
        else if (operator == ">" && oper == ">") ">"
        else if (operator == ">=" && oper == ">") ">"
        else if (operator == ">" && oper == "<=") ">"
        else if (operator == ">=" && oper == ">=") ">="
        else operator
      if (left.isInstanceOf[IdentifierExpression] && left.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType])
        return BinOp(op, left, BinOp("-", right, const))
      else if (right.isInstanceOf[IdentifierExpression] && right.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType])
        return BinOp(op, BinOp("-", left, const), right)
      else
        return this
    }
  }

  /**
   * Replaces the clock in each comparison with the left operand of equConstr and adds equConstr's
   * right operand to the constant side. equConstr must therefore be a BinOp, otherwise a
   * ClassCastException is thrown, and both numbers must parse as Int. Example: "x <= 5" with "y ==
   * 2" gives "y <= 7", and "5 <= x" gives "7 <= y". A conjunction rebuilds only the sides that
   * produced a result, and gives None when neither did.
   */
  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression] = {
    if (operator == "and" || operator == "&" || operator == "&&") {
      if (right.replaceFutureConstraintEqu(equConstr).isDefined && left.replaceFutureConstraintEqu(equConstr).isDefined)
        Some(BinOp(operator, left.replaceFutureConstraintEqu(equConstr).get, right.replaceFutureConstraintEqu(equConstr).get))
      else if (right.replaceFutureConstraintEqu(equConstr).isDefined)
        Some(BinOp(operator, left, right.replaceFutureConstraintEqu(equConstr).get))
      else if (left.replaceFutureConstraintEqu(equConstr).isDefined)
        Some(BinOp(operator, left.replaceFutureConstraintEqu(equConstr).get, right))
      else
        None
    }
    else if (operator == ">" || operator == ">=" || operator == "<" || operator == "<=" || operator == "==") {
      if (left.isInstanceOf[IdentifierExpression] && left.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType]) {
        val c = right.toString.toInt + equConstr.asInstanceOf[BinOp].right.toString.toInt
        Some(BinOp(operator, equConstr.asInstanceOf[BinOp].left, new ConstantExpression(c.toString)))
      }
      else if (right.isInstanceOf[IdentifierExpression] && right.asInstanceOf[IdentifierExpression].symbol.asInstanceOf[Variable].aType.isInstanceOf[ClockType]) {
        val c = left.toString.toInt + equConstr.asInstanceOf[BinOp].right.toString.toInt
        Some(BinOp(operator, new ConstantExpression(c.toString), equConstr.asInstanceOf[BinOp].left))
      }
      else {
        println(this + "   ***   " + equConstr + left.isInstanceOf[IdentifierExpression] + left + left.isInstanceOf[ConstantExpression])
        ???
      }
    }
    else
      ???
  }
}

object ConstantExpression{
  /**
   * resolve is ignored because a constant holds no symbol; the copy shares only the value string.
   */
  def apply(resolve : String => Option[Symbol], copy : ConstantExpression) : ConstantExpression = new ConstantExpression(copy.value)
  def apply(aValue : String) : ConstantExpression = new ConstantExpression(aValue)
}

/**
 * A constant like a number
 * @param value the value of the constant as string
 */
class ConstantExpression(var value : String) extends Expression {
  /**
   * value is a var, but string and stringSimple are lazy vals, so assigning value after the first
   * toString, equals or hashCode call leaves those reflecting the old value.
   */
  override def clone(mapping: (String) => Option[Symbol]): ConstantExpression = new ConstantExpression(value)

  /**
   * @inheritdoc
   */
  override lazy val stringSimple : String = value
  /**
   * @inheritdoc
   */
  override lazy val string : String = value

  /**
   * @inheritdoc
   */
  override def toString() : String = string
  /**
   * @inheritdoc
   */
  override def toStringSimple : String = stringSimple

  /**
   * A constant names no identifier, so the list is returned as given.
   */
  def giveIdent(list: List[String]): List[String] = list

  /**
   * Returns this same instance, so the substituted tree shares the node with the original.
   */
  override def substitute(renaming: (String, String)): Expression = this

  override def visit(visitor: ExpressionVisitor) {
    visitor.visit(this)
  }

  /**
   * Every clock query on a constant answers None and the rewriting methods return this node, which
   * lets BinOp's recursion stop at leaves.
   */
  def enablingGuard(clk : String) : Option[Expression] = None

  def takenGuard(clk : String) : Option[Expression] = None

  def equalGuard(clk : String) : Option[Expression] = None

  def contains(clk : String) : Boolean = false

  def getEqualConstraint : Option[Expression] = None

  def getUpperBound(clk : String) : Option[Expression] = None

  def getLowerBound(clk : String) : Option[Expression] = None

  def addD(clk : String, const : Expression, oper : String) : Expression = this

  def minusD(clk : String, const : Expression, oper : String) : Expression = this

  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression] = None

  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression = this
}

object IdentifierExpression{
  /**
   * Rebinds the copy to whatever symbol resolve returns for the original symbol's name, so scopes
   * are matched by name only. A name that resolve cannot find throws
   * UnsupportedOperationException. The array index is cloned through the same resolve, and the
   * sync direction string is carried over.
   */
  def apply(resolve : String => Option[Symbol], copy : IdentifierExpression) : IdentifierExpression =
  {
    val newSym = resolve(copy.symbol.name)
    if (newSym.isDefined)
    {
      val result = new IdentifierExpression(newSym.get)
      result.arrayAccess = copy.arrayAccess.map(_.clone(resolve))
      result.syncDirection = copy.syncDirection
      // The argument expressions are re-resolved against the new scope, like arrayAccess.
      result.functionCallArgs = copy.functionCallArgs.map(_.map(_.clone(resolve)))
      result
    }
    else
      throw new UnsupportedOperationException("Cannot resolve %s in scope.".format(copy.symbol.name))
  }
  def apply(sym : Symbol) : IdentifierExpression = new IdentifierExpression(sym)
}

/**
 * An identifier for some sort of variable
 * @param symbol the symbol this identifier refers to
 */
class IdentifierExpression(var symbol : Symbol) extends Expression
{
  /**
   * Optional expression that is evaluated if this identifier is an array access
   */
  var arrayAccess : Option[Expression] = None

  /**
   * "!" or "?" if this identifier is used in a sync context, None otherwise
   */
  var syncDirection : Option[String] = None

  /**
   * Optional list of argument expressions if this identifier is a function call
   */
  var functionCallArgs : Option[ListBuffer[Expression]] = None

  /**
   * Compares the symbol's name with clk exactly; the array index and call arguments are not
   * searched.
   */
  def contains(clk : String) : Boolean = if (symbol.name == clk) true else false

  /**
   * The factory sets arrayAccess, syncDirection and functionCallArgs before string is read, which
   * matters because string is a lazy val fixed at first use. In string, the foldLeft flag
   * suppresses the comma before the first argument, so "f" with arguments a and b and sync "!"
   * prints "f(a, b)!".
   */
  override def clone(mapping: (String) => Option[Symbol]): IdentifierExpression = IdentifierExpression(mapping, this)

  /**
   * @inheritdoc
   *
   * The returned string is the symbol´s name plus, if the identifier is an array access, the access expression in square brackets,
   * if the identifier is a function call, the arguments of the call.
   */
  override lazy val string : String = "%s%s%s%s".format(
    symbol.name,
    functionCallArgs.
      map(_.foldLeft((true,"("))((a,b) => (false, a._2+(if (a._1) "" else ", ")+b.toString))._2 + ")").
      getOrElse(""),
    arrayAccess.map(e => "[%s]".format(e.toString)).getOrElse(""), syncDirection.getOrElse(""))

  /**
   * @inheritdoc
   */
  override lazy val stringSimple : String = symbol.name

  override def visit(visitor: ExpressionVisitor) {
    visitor.visit(this)
  }

  /**
   * A match is replaced by a fresh clock-typed variable named renaming._2, whatever the original's
   * type. Array access, sync direction and call arguments are not carried over.
   */
  override def substitute(renaming: (String, String)): Expression = {
    if (symbol.name == renaming._1)
    {
      val s : Variable = Variable(None, renaming._2, new ClockType(), "", None)
      s.name = renaming._2
      new IdentifierExpression(s)
    }
    else
      this
  }

  /**
   * @inheritdoc
   */
  override def toString() : String = string
  /**
   * @inheritdoc
   */
  override def toStringSimple : String = stringSimple

  /**
   * Prepends only this name; identifiers inside the array index or call arguments are not
   * collected.
   */
  override def giveIdent(list: List[String]): List[String] = symbol.name::list

  def enablingGuard(clk : String) : Option[Expression] = None

  def takenGuard(clk : String) : Option[Expression] = None

  def equalGuard(clk : String) : Option[Expression] = None

  def getUpperBound(clk : String) : Option[Expression] = None

  def getLowerBound(clk : String) : Option[Expression] = None

  def getEqualConstraint : Option[Expression] = None

  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression] = None

  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression = this

  def addD(clk : String, const : Expression, oper : String) : Expression = this

  def minusD(clk : String, const : Expression, oper : String) : Expression = this
}

object LiteralExpression{
  /**
   * resolve is ignored since a literal holds no symbol.
   */
  def apply(resolve : String => Option[Symbol], copy : LiteralExpression) : LiteralExpression = new LiteralExpression(copy.value)
  def apply(aValue : String) : LiteralExpression = new LiteralExpression(aValue)
}

/**
 * A literal like "123123".
 * @param value the value of the literal
 */
class LiteralExpression(val value : String) extends Expression
{
  /**
   * Always false, even when the literal's text contains clk.
   */
  def contains(clk : String) : Boolean = false

  override def clone(mapping: (String) => Option[Symbol]): LiteralExpression = LiteralExpression(mapping, this)
  /**
   * @inheritdoc
   */
  override lazy val stringSimple : String = value
  /**
   * @inheritdoc
   */
  override lazy val string : String = value

  /**
   * @inheritdoc
   */
  override def toString() : String = string
  /**
   * @inheritdoc
   */
  override def toStringSimple : String = stringSimple

  /**
   * replaceAll treats renaming._1 as a regular expression and renaming._2 as a replacement
   * pattern. Characters such as "." or "$" therefore act as regex syntax.
   */
  override def substitute(renaming: (String, String)):Expression = new LiteralExpression(value.replaceAll(renaming._1, renaming._2))

  override def giveIdent(list: List[String]): List[String] = list

  override def visit(visitor: ExpressionVisitor) {
    visitor.visit(this)
  }

  def enablingGuard(clk : String) : Option[Expression] = None

  def takenGuard(clk : String) : Option[Expression] = None

  def equalGuard(clk : String) : Option[Expression] = None

  def getEqualConstraint : Option[Expression] = None

  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression] = None

  def getUpperBound(clk : String) : Option[Expression] = None

  def getLowerBound(clk : String) : Option[Expression] = None

  def addD(clk : String, const : Expression, oper : String) : LiteralExpression = this

  def minusD(clk : String, const : Expression, oper : String) : Expression = this

  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression = this
}

/**
 * This abstract class joins all expression classes
 */
abstract class Expression
{
  /**
   * cached simplified string representation
   */
  lazy val stringSimple : String = ""

  /**
   * cached string representation
   */
  lazy val string : String = ""

  /**
   * @inheritdoc
   */
  def toString() : String

  /**
   * @return a simplified string representation without hirarchical structure
   */
  def toStringSimple : String

  /**
   * clones this expression, replacing all symbols by using the given scope. It fails if a symbol is not found in the scope.
   * @param scope
   * @return
   */
  def clone(scope : Scope) : Expression = clone(scope.resolve _)

  /**
   * clones this expression, replacing all symbols by calling the given function. It fails if a symbol is not found by the function.
   * @param mapping
   * @return
   */
  def clone(mapping : String => Option[Symbol]) : Expression

  /**
   * Calls the visit function on the given ExpressionVisitor object
   * @param visitor
   */
  def visit(visitor : ExpressionVisitor)

  /**
   * Implementations report whether an identifier named clk occurs; only BinOp, UnOpFront and
   * IdentifierExpression can answer true.
   */
  def contains(clk : String) : Boolean

  /**
   * Returns the identifier names in the tree prepended to list; BinOp's guard and bound methods
   * test clk by membership in this result.
   */
  def giveIdent(list: List[String]): List[String]

  def substitute(renaming: (String, String)): Expression

  /**
   * Leaves, lists and unary nodes answer None to the guard and bound queries, so only comparisons
   * and conjunctions of them yield results.
   */
  def enablingGuard(clk : String) : Option[Expression]

  def equalGuard(clk : String) : Option[Expression]

  def takenGuard(clk : String) : Option[Expression]

  def getUpperBound(clk : String) : Option[Expression]

  def getLowerBound(clk : String) : Option[Expression]

  def getEqualConstraint : Option[Expression]

  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression

  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression]

  def addD(clk : String, const : Expression, oper : String) : Expression

  def minusD(clk : String, const : Expression, oper : String) : Expression

  /**
   * Hashing the simplified string keeps hashCode consistent with equals below, which compares the
   * same text; the hash is computed once and cached.
   */
  override def hashCode() : Int = hashCode1

  /**
   * cached hash code of the simplified string representation
   */
  lazy val hashCode1 : Int = toStringSimple.hashCode()

  /**
   * Equality is by simplified text alone, across node kinds, so ConstantExpression "5" equals
   * LiteralExpression "5". An identifier's simplified text is its bare name, so a[1] equals a[2].
   * BinOp omits parentheses there, so (a + b) * c equals a + (b * c). An ExpressionList argument
   * reaches the default case and is never equal.
   */
  override def equals(obj: scala.Any): Boolean =
  obj match {
    case x : BinOp => x.stringSimple.equals(stringSimple)
    case x : ConstantExpression => x.stringSimple.equals(stringSimple)
    case x : IdentifierExpression => x.stringSimple.equals(stringSimple)
    case x : UnOpFront => x.stringSimple.equals(stringSimple)
    case x : LiteralExpression => x.stringSimple.equals(stringSimple)
    case _ => false
  }
}

/**
 * Some sort of list for expressions (like parameters in an function call expression)
 */
class ExpressionList extends Expression
{
  /**
   * Expressions in this list
   */
  var expressions : ListBuffer[Expression] = new ListBuffer[Expression]()

  /**
   * Does not search its elements; always false.
   */
  def contains(clk : String) : Boolean = false

  /**
   * @inheritdoc
   *
   * This is empty since a simplified string representation is ambiguous
   */
  override lazy val toStringSimple: String = ""

  /**
   * @inheritdoc
   *
   * The string representation is a comma-separated string of the string representations of the expressions in this list
   */
  override def toString(): String = expressions.mkString(", ")

  override def substitute(renaming: (String, String)): Expression = this

  /**
   * Names inside the listed expressions are not collected; the list comes back unchanged.
   */
  override def giveIdent(list: List[String]): List[String] = list

  def enablingGuard(clk : String) : Option[Expression] = None

  def takenGuard(clk : String) : Option[Expression] = None

  def equalGuard(clk : String) : Option[Expression] = None

  def getEqualConstraint : Option[Expression] = None

  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression] = None

  def getUpperBound(clk : String) : Option[Expression] = None

  def getLowerBound(clk : String) : Option[Expression] = None

  def addD(clk : String, const : Expression, oper : String) : Expression = this

  def minusD(clk : String, const : Expression, oper : String) : Expression = this

  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression = this

  /**
   * Clones each element through mapping via the companion, keeping their order.
   */
  override def clone(mapping: (String) => Option[Symbol]): ExpressionList = ExpressionList(mapping, this)

  /**
   * With the default ExpressionVisitor this throws UnsupportedOperationException.
   */
  override def visit(visitor: ExpressionVisitor) {
    visitor.visit(this)
  }
}

object ExpressionList{

  /**
   * Each element is cloned through resolve in order; a failed lookup throws, so no partial list is
   * returned.
   */
  def apply(resolve : String => Option[Symbol], copy : ExpressionList) : ExpressionList =
  {
    val result = new ExpressionList

    for (f <- copy.expressions){
      result.expressions+=f.clone(resolve)
    }

    result
  }

  /**
   * Creates an ExpressionList but filters out None instances and unwraps the instances of Some.
   * If the sequence doesn´t contain any Some instances after filtering, None is returned instead of an empty list.
   * @returns None or the constructed list
   */
  def apply(a : Option[Expression]*) : Option[ExpressionList] = {
    // For example, Some(a), None and Some of a list [b, c] give Some([a, b, c]), while (None,
    // None) or no arguments give None. Only one level of nesting is flattened, and elements are
    // added as the same instances, not cloned.
    val result = new ExpressionList()

    a.foreach(_ match  {
      case Some(f) => { f match {
        case l : ExpressionList => result.expressions ++= l.expressions
        case _ => result.expressions += f
      }}
      case None =>
    })

    if (result.expressions.size == 0)
      None
    else Some(result)
  }
}

object UnOpFront{
  /**
   * Keeps the operator and clones the child through resolve.
   */
  def apply(resolve : String => Option[Symbol], copy : UnOpFront) : UnOpFront = new UnOpFront(copy.operator, copy.child.clone(resolve))
  def apply(op : String, child : Expression) : UnOpFront = new UnOpFront(op, child)
}

/**
 * Prefix unary operator over one child. It prints as "! (x)" in full and as "! x" in simplified
 * form, and the simplified form feeds equals and hashCode.
 */
class UnOpFront(val operator : String, var child : Expression) extends Expression
{
  /**
   * @inheritdoc
   */
  override lazy val stringSimple: String = operator + " " + child.toStringSimple

  /**
   * @inheritdoc
   */
  override lazy val string: String = "%s (%s)".format(operator, child.toString)

  /**
   * Delegates to the child, so clocks under the operator still count.
   */
  def contains(clk : String) : Boolean = {
    if (child.contains(clk))
      return true
    else false
  }

  override def clone(mapping: (String) => Option[Symbol]): UnOpFront = UnOpFront(mapping, this)

  /**
   * @inheritdoc
   */
  override def toString(): String = string
  /**
   * @inheritdoc
   */
  override def toStringSimple: String = stringSimple

  override def substitute(renaming: (String, String)): Expression = new UnOpFront(operator, child.substitute(renaming))

  def giveIdent(list: List[String]): List[String] = child.giveIdent(list)

  override def visit(visitor: ExpressionVisitor) {
    visitor.visit(this)
  }

  /**
   * Guard and bound queries do not look through a unary operator, so in a conjunction "!(x < 5)"
   * contributes nothing.
   */
  def enablingGuard(clk : String) : Option[Expression] = None

  def takenGuard(clk : String) : Option[Expression] = None

  def equalGuard(clk : String) : Option[Expression] = None

  def getUpperBound(clk : String) : Option[Expression] = None

  def getLowerBound(clk : String) : Option[Expression] = None

  /**
   * Returns the child's result without the operator, so "! (x == 5)" with a clock x yields "x ==
   * 5"; replaceFutureConstraintEqu below does the same.
   */
  def getEqualConstraint : Option[Expression] = child.getEqualConstraint

  /**
   * replaceFutureConstraint and addD rebuild the operator around the rewritten child.
   */
  def replaceFutureConstraint(clk : String, allUpperConstraints : Expression, allLowerConstraints : Expression) : Expression = {
    new UnOpFront(operator, child.replaceFutureConstraint(clk, allUpperConstraints, allLowerConstraints))
  }

  def replaceFutureConstraintEqu(equConstr : Expression) : Option[Expression] = child.replaceFutureConstraintEqu(equConstr)

  def addD(clk : String, const : Expression, oper : String) : Expression = new UnOpFront(operator, child.addD(clk, const, oper))

  /**
   * Returns this unchanged, so the child is not shifted, unlike in addD.
   */
  def minusD(clk : String, const : Expression, oper : String) : Expression = this
}
