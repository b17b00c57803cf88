package main.scala.incrementalTCG.compiler.visitors

import main.scala.incrementalTCG.ast._

object CoerceConstants {
  private def checkExpression(e: Expression): Unit = {
    var coerceToFloat: Boolean = false

    e.visit(new ExpressionVisitor {
      // True if the expression involves a clock variable through arithmetic operators
      private def requiresFloat(e: Expression): Boolean = e match {
        case id: IdentifierExpression => id.symbol match {
          case v: Variable => v.aType.isInstanceOf[ClockType]
          case _ => false
        }
        // Only arithmetic operators are searched through for a clock.
        case bin: BinOp if bin.operator == "-" || bin.operator == "+" || bin.operator == "*" || bin.operator == "/" =>
          requiresFloat(bin.left) || requiresFloat(bin.right)
        case _ => false
      }

      override def visit(expression: ConstantExpression): Unit = {
        val value = expression.value
        try {
          val intValue = value.toInt
          // Update the value if necessary:
          if (coerceToFloat)
            // Constants are rewritten in place, e.g. "3" becomes "3.0". Text that doesn't parse as
            // an Int, such as "2.5", stays as it is.
            expression.value = f"$intValue.0"
        } catch {
          case _: NumberFormatException => // Nothing to do, not an integer value
        }
      }

      override def visit(bin: BinOp): Unit = {
        // This overwrites the flag rather than OR-ing it, so each BinOp sets the flag for the
        // constants below it, and gives its parent's flag back when it is done.
        val parentCoerceToFloat = coerceToFloat
        coerceToFloat = requiresFloat(bin.left) || requiresFloat(bin.right)
        bin.left.visit(this)
        bin.right.visit(this)
        coerceToFloat = parentCoerceToFloat
      }
    })
  }

  private def checkLocation(l: Location) = {
    l.invariant.map(checkExpression)
  }

  private def checkTransition(t: Transition) = {
    t.guard.map(checkExpression)
    t.assignment.map(checkExpression)
  }

  private def checkTemplate(t: Template) = {
    t.locations.map(x => checkLocation(x._2))
    t.transitions.map(checkTransition)
  }

  /**
   * Returns the same Nta, modified in place.
   */
  def run(input: Nta): Nta = {
    input.templates.map(x => checkTemplate(x._2))
    input
  }
}
