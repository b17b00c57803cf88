/*
 * Turns UPPAAL-style declaration, guard, argument-list, expression and assignment text into AST
 * nodes and definitions inside a caller-supplied Scope. The companion object builds a uppaalLexer
 * and uppaalParser over a string and passes the caller's scope to the parser's helper. It then
 * runs one grammar rule, and if the helper collected any errors it prints them and throws. The
 * helper class keeps a stack of scopes: setupHelper must push one before anything that reads
 * scope, and beginParseFunction pushes a Function that endParseFunction pops. Binary expressions
 * come in as flat lists of operands and operators and are rebuilt into a tree by operator
 * precedence.
 */
package main.scala.incrementalTCG.compiler.parser

import main.scala.incrementalTCG.ast.Channel
import org.antlr.runtime.CommonTokenStream
import org.antlr.runtime.ANTLRStringStream
import main.scala.incrementalTCG.ast.SimpleType
import main.scala.incrementalTCG.ast.IntType
import main.scala.incrementalTCG.ast.ClockType
import main.scala.incrementalTCG.ast.IdentifierExpression
import main.scala.incrementalTCG.ast.Expression
import main.scala.incrementalTCG.ast.ConstantExpression
import main.scala.incrementalTCG.ast.ArrayType
import org.antlr.runtime.Token
import main.scala.incrementalTCG.ast.Variable
import scala.collection.mutable.Stack
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.LinkedList
import main.scala.incrementalTCG.ast.NamedType
import main.scala.incrementalTCG.ast.Scope
import main.scala.incrementalTCG.ast.BinOp
import main.scala.incrementalTCG.ast.UnOpFront
import main.scala.incrementalTCG.ast.NamedConstant
import main.scala.incrementalTCG.ast.Function
import main.scala.incrementalTCG.ast.VoidType
import main.scala.incrementalTCG.ast.operation.Evaluator

class UppaalParserHelper {
  /**
   * Every definition, parameter and name lookup uses the top of this stack, so the innermost open
   * scope wins.
   */
  private var scopeStack = new Stack[Scope]()
  /**
   * Throws on an empty stack, so calling any add or resolve method before setupHelper fails.
   */
  def scope = scopeStack.top

  def setupHelper(aScope: Scope) = scopeStack.push(aScope)

  /**
   * Collects (header, message) pairs instead of throwing at once; the companion object reports
   * them after the grammar rule finishes, and addVariable is the only method shown that adds to
   * it.
   */
  var errors: Seq[(String, String)] = new LinkedList[(String, String)]()
  def addError(header: String, message: String) = errors = errors :+ (header, message)

  def addChannel(aToken: Token, expr: Expression) = {
    // A null size expression is stored as None.
    scope.addDefinition(Channel(Some(scope), aToken.getText, if (expr == null) None else Some(expr)))
  }

  def addNamedType(aToken: Token, aType: SimpleType) = {
    scope.addDefinition(NamedType(Some(scope), aToken.getText, aType))
  }

  /**
   * Null arguments mean the optional part was absent: no modifier gives "", no array size keeps
   * the plain type, and no initializer gives None.
   */
  def addVariable(aToken: Token, aType: SimpleType, arrayExpr: Expression, modToken: Token, initExpr: Expression) = {
    val modifier = {
      if (modToken == null) ""
      else modToken.getText
    }
    val tpe = {
      if (arrayExpr == null) aType
      else ArrayType(aType, arrayExpr)
    }
    val initValue = {
      if (initExpr == null) None
      else Evaluator.tryEvalExpression(initExpr)
    }

    // An error is recorded only when an initializer exists but could not be evaluated to a
    // constant. The variable is still defined, with None as its value.
    if (initValue == None && initExpr != null)
      addError("", "Cannot evaluate %s to a constant integer value.".format(initExpr.toString()))

    scope.addDefinition(Variable(Some(scope), aToken.getText, tpe, modifier, initValue))
  }

  def addArgument(aToken: Token, aType: SimpleType, arrayExpr: Expression, modToken: Token) = {
    val modifier = {
      if (modToken == null) ""
      else modToken.getText
    }
    val tpe = {
      if (arrayExpr == null) aType
      else ArrayType(aType, arrayExpr)
    }

    // Parameters are appended to the scope's parameter list rather than added as definitions, and
    // they never carry an initial value.
    scope.appendParameter(Variable(Some(scope), aToken.getText, tpe, modifier, None))
  }

  def addNamedConstant(aToken: Token, aType: SimpleType, aValue: Expression) = {
    // A constant without a value becomes a Variable with modifier "const" and no value. Otherwise
    // a NamedConstant keeps the expression unevaluated.
    if (aValue == null) {
      scope.addDefinition(Variable(Some(scope), aToken.getText, aType, "const", None))
      println("adding variable %s".format(aToken.getText()))
    } else scope.addDefinition(NamedConstant(Some(scope), aToken.getText, aType, aValue))
  }

  /**
   * A single flag rather than a depth count; it only controls whether endParseFunction pops and
   * whether addStatement records anything.
   */
  private var parsingFunction = false
  def beginParseFunction(aName: Token, returnType: SimpleType) = {
    parsingFunction = true
    // The function is defined in the enclosing scope before it is pushed, so its name lives
    // outside it while the definitions that follow go into the function until endParseFunction.
    var fun = Function(aName.getText, scope, returnType)
    scope.addDefinition(fun)
    scopeStack.push(fun)
  }

  def endParseFunction: Unit = {
    if (parsingFunction) {
      parsingFunction = false
      scopeStack.pop()
    }
  }
  /**
   * Statements seen outside a function are dropped. The cast relies on the top of the stack being
   * the Function pushed by beginParseFunction.
   */
  def addStatement(e: Expression) = if (parsingFunction) scopeStack.top.asInstanceOf[Function].body += e

  def statement(lhs: Expression, assignment: Token, rhs: Expression): Expression = {
    // A null assignment token means a bare expression. Otherwise "x = 1" becomes BinOp("=", x, 1),
    // using the operator text exactly as written.
    if (assignment == null) lhs
    else BinOp(assignment.getText(), lhs, rhs)
  }

  def intType(low: Expression, high: Expression): SimpleType = IntType(
    if (low == null) None else Some(low),
    if (high == null) None else Some(high))
  def clockType: SimpleType = ClockType.apply
  def voidType: SimpleType = VoidType.apply

  def opaqueType(t: Token): SimpleType = {
    // The name must resolve to a NamedType, because the cast throws ClassCastException for any
    // other kind of definition.
    var typeSym = scope.resolve(t.getText())
    if (typeSym.isDefined) typeSym.get.asInstanceOf[NamedType].aType
    else {
      throw new IllegalArgumentException("Type not defined '%s'".format(t.getText()))
    }
  }

  def identifierExpression(t: Token) = {
    // On failure, the definitions of the current scope and each parent scope are printed before
    // the exception is thrown.
    val symbol = scope.resolve(t.getText())
    if (symbol.isDefined) IdentifierExpression(symbol.get)
    else {
      println("Cannot resolve '%s'".format(t.getText()))
      var s: Option[Scope] = Some(scope)
      while (s.isDefined) {
        println(s.get.getDefinitions.toString())
        s = s.get.getParentScope
      }
      throw new IllegalArgumentException("Cannot resolve '%s'".format(t.getText()))
    }
  }

  /**
   * Replaces any access set earlier.
   */
  def addArrayAccess(e: IdentifierExpression, accessExpression: Expression) = e.arrayAccess = Some(accessExpression)

  def addFunctionCallArg(e: IdentifierExpression, argument: Expression) = {
    // The argument list stays None until the first argument is added.
    if (!e.functionCallArgs.isDefined) e.functionCallArgs = Some(new ListBuffer[Expression])
    e.functionCallArgs.get += argument
  }
  /**
   * "?" marks a receiving sync and "!" a sending one.
   */
  def inputSync(e: IdentifierExpression) = e.syncDirection = Some("?")
  def outputSync(e: IdentifierExpression) = e.syncDirection = Some("!")

  def constantTrue = ConstantExpression("true")
  def constantFalse = ConstantExpression("false")
  def constantFloat(t: Token) = ConstantExpression(t.getText())
  def constantInteger(t: Token) = ConstantExpression(t.getText())

  /**
   * Always false, so findPivot treats every operator as left-associative.
   */
  def isRightToLeft(aToken: Token): Boolean = false

  /**
   * A smaller number binds tighter: "*" with 5 beats "+" with 6. Any token not listed throws.
   */
  def getOperatorPrecedence(aToken: Token): Int = {
    val tokenType = aToken.getType()
    import uppaalLexer._
    tokenType match {
      case `T_MUL` | `T_DIV` | `T_MOD` => return 5
      case T_PLUS | T_MINUS => return 6
      case T_SMALLER | T_SMALLEREQ | T_GREATEREQ | T_GREATER => return 8
      case T_EQ | T_NEQ => return 9
      case T_AMP => return 10
      case T_BAR => return 12
      case T_AND | T_DAMP => return 13
      case T_OR => return 14
      case _ => {
        throw new IllegalArgumentException()
      }
    }
  }

  // Picks the operator that binds loosest; it becomes the root of the subtree
  def findPivot(operators: java.util.List[Token], startIndex: Int, stopIndex: Int): Int = {
    // Example: for the operators [*, +, *], the start is * with rank 5. Then + with rank 6 becomes
    // the pivot at index 1, and the last * with rank 5 does not replace it.
    var pivot = startIndex
    var pivotRank = getOperatorPrecedence(operators.get(pivot))

    for (i <- startIndex + 1 to stopIndex) {
      val token = operators.get(i)
      val current = getOperatorPrecedence(token)
      val rtl = isRightToLeft(token)
      // On equal rank the later index wins unless isRightToLeft is true, so "a - b - c" groups as
      // "(a - b) - c"; isRightToLeft always returns false here.
      if (
        current > pivotRank ||
        (current == pivotRank && !rtl)) {
        pivot = i
        pivotRank = current
      }
    }

    return pivot
  }

  /**
   * There is one more expression than operators, and operator i sits between expressions i and
   * i+1. Example: [a, b, c] with [*, +] picks + as the pivot and builds BinOp("+", BinOp("*", a,
   * b), c).
   */
  def createPrecedenceTree(expressions: java.util.List[Expression], operators: java.util.List[Token], startIndex: Int, stopIndex: Int): Expression = {
    if (stopIndex == startIndex) {
      return expressions.get(startIndex)
    }

    // A range of expressions from startIndex to stopIndex holds the operators startIndex through
    // stopIndex - 1.
    val pivot = findPivot(operators, startIndex, stopIndex - 1)

    BinOp(operators.get(pivot).getText(), createPrecedenceTree(expressions, operators, startIndex, pivot), createPrecedenceTree(expressions, operators, pivot + 1, stopIndex))
  }

  /**
   * Expects at least one expression. With a single expression, that expression is returned as-is.
   */
  def createPrecedenceTree(expressions: java.util.List[Expression], operators: java.util.List[Token]): Expression = createPrecedenceTree(expressions, operators, 0, expressions.size() - 1)

  /**
   * A null operator token leaves the expression unwrapped.
   */
  def unop(unop: Token, expr: Expression) = if (unop == null) expr else UnOpFront(unop.getText(), expr)
}

object UppaalParserHelper {
  /**
   * Chains lexer, token stream and parser, then pushes aScope so everything the helper adds lands
   * in the caller's scope.
   */
  private def setupParser(input: String, aScope: Scope) = {

    val cs = new ANTLRStringStream(input)
    val lexer = new uppaalLexer(cs)
    val tokens = new CommonTokenStream()

    tokens.setTokenSource(lexer)
    val result = new uppaalParser(tokens)

    result.helper.setupHelper(aScope)

    result
  }

  /**
   * Runs the declarations rule for its side effects on aScope, then fails with the error count if
   * the helper recorded any errors.
   */
  def parseDeclarations(input: String, aScope: Scope) = {
    val declParser = setupParser(input, aScope)
    declParser.declarations()

    val helper = declParser.helper
    if (helper.errors.length > 0) {
      for ((header, message) <- helper.errors) {
        println("%s  %s".format(header, message))
      }
      throw new IllegalArgumentException("Got %s errors while parsing uppaalDeclaration".format(helper.errors.length))
    }
  }

  /**
   * Same pattern as parseDeclarations, using the guardDeclarations rule.
   */
  def parseGuardDeclarations(input: String, aScope: Scope) = {
    val declParser = setupParser(input, aScope)
    declParser.guardDeclarations()

    val helper = declParser.helper
    if (helper.errors.length > 0) {
      for ((header, message) <- helper.errors) {
        println("%s  %s".format(header, message))
      }
      throw new IllegalArgumentException("Got %s errors while parsing guard Declaration".format(helper.errors.length))
    }
  }

  def parseArgumentList(input: String, aScope: Scope) = {
    // Empty input adds no parameters and never builds a parser.
    if (input.size > 0) {
      val parser = setupParser(input, aScope)
      parser.argumentList()

      val helper = parser.helper
      if (helper.errors.length > 0) {
        for ((header, message) <- helper.errors) {
          println("%s  %s".format(header, message))
        }
        throw new IllegalArgumentException("Got %s errors while parsing argument list".format(helper.errors.length))
      }
    }
  }

  /**
   * Empty input gives None; otherwise either an expression or an exception.
   */
  def parseExpression(input: String, aScope: Scope): Option[Expression] = {
    if (input.size > 0) {
      val parser = setupParser(input, aScope)
      val result = parser.expression()

      val helper = parser.helper
      if (helper.errors.length > 0) {
        for ((header, message) <- helper.errors) {
          println("%s  %s".format(header, message))
        }
        throw new IllegalArgumentException("Got %s errors while parsing expression ".format(helper.errors.length))
      }
      Some(result)
    } else None
  }

  def parseAssignment(input: String, aScope: Scope): Option[Expression] = {
    // Always returns Some or throws, which makes the .get calls in the fold below sound.
    def parseStatement(input: String, aScope: Scope): Option[Expression] = {
      val parser = setupParser(input, aScope)
      val result = parser.statement()

      val helper = parser.helper
      if (helper.errors.length > 0) {
        for ((header, message) <- helper.errors) {
          println("%s  %s".format(header, message))
        }
        throw new IllegalArgumentException("Got %s errors while parsing expression ".format(helper.errors.length))
      }
      Some(result)
    }

    // Comma-separated assignments are chained with ";"
    if (input.size > 0) {
      // The commas inside parentheses, as in "x = f(a, b)", separate arguments, not assignments.
      val parts = ListBuffer("")
      // Tracks parenthesis nesting. For "x = f(a, b), y = 1" the parts are "x = f(a, b)" and " y =
      // 1".
      var depth = 0
      for (c <- input) {
        if (c == '(') depth += 1 else if (c == ')') depth -= 1
        if (c == ',' && depth == 0) parts += "" else parts(parts.size - 1) = parts.last + c
      }
      // Without a top-level comma, the whole input is parsed as one statement.
      if (parts.length == 1) parseStatement(input, aScope)
      else
        // Folds from the left, so the parts a, b, c become BinOp(";", BinOp(";", a, b), c).
        Some(parts.tail.foldLeft(parseStatement(parts.head, aScope).get)(
          (exp, str) => BinOp(";", exp, parseStatement(str, aScope).get)))
    } else None
  }

}
