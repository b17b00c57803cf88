package main.scala.incrementalTCG.ast.operation

import main.scala.incrementalTCG.ast._

import scala.collection.mutable.ListBuffer

object Evaluator {
  def tryEvalExpression(input: Expression): Option[Int] = {
    val decimal = """(\d+)""".r

    // working stack
    var tmpStack = ListBuffer[ListBuffer[Int]](ListBuffer[Int]())
    var tmpStackLevel = 0

    input.visit(new ExpressionVisitor {
      override def visit(id: IdentifierExpression): Unit = id.symbol match {
          // step into the variable definition:
        case nc: NamedConstant => {
          val v = tryEvalExpression(nc.value)
          if(v.isDefined) tmpStack(tmpStackLevel) += v.get
        }
        case _ => /* no definition of identifier... */
      }

      // constant value
      override def visit(expression: ConstantExpression): Unit = expression.value match {
        // Only digit strings match; any other constant text raises a MatchError.
        case decimal(x) => tmpStack(tmpStackLevel) += x.toInt
      }

      override def visit(bin: BinOp): Unit = {
        // expect that the operands are calculated in an extra stack frame
        tmpStack += ListBuffer[Int]()
        tmpStackLevel += 1

        // evaluate the operands
        bin.left.visit(this)
        bin.right.visit(this)

        // if the operands where evaluated, evaluate this level
        if(tmpStack(tmpStackLevel).size == 2) {
          val top = tmpStack(tmpStackLevel)
          val below = tmpStack(tmpStackLevel-1)
          bin.operator match {
            // Folding works because the frame holds exactly two values, e.g. 2 + 3 gives 5.
            case "+" => below += top.foldLeft(0)(_ + _)
            case "-" => below += (top(0) - top(1))
            case "%" => below += (top(0) % top(1))
            case "<=" => below += (if (top(0) <= top(1)) 1 else 0)
            // Only 1 counts as true; any other nonzero value yields 0.
            case "&&" => below += (if(top(0) == 1 && top(1) == 1) 1 else 0)
            case x => throw new UnsupportedOperationException("Evaluator: Operation not implemented: '%s'".format(x))
          }
        }

        // remove the stack frame
        tmpStack.remove(tmpStackLevel)
        tmpStackLevel -= 1
      }

      override def visit(un: UnOpFront): Unit = {
        // expect that the operand is calculated in an extra stack frame
        tmpStack += ListBuffer[Int]()
        tmpStackLevel += 1

        // evaluate the operand
        un.child.visit(this)

        if(tmpStack(tmpStackLevel).size == 1) {
          un.operator match {
            case "not" => tmpStack(tmpStackLevel - 1) += (if(tmpStack(tmpStackLevel)(0) == 0) 1 else 0)
            case x => throw new UnsupportedOperationException("Evaluator: Operation not implemented: '%s'".format(x))
          }
        }

        // remove the stack frame
        tmpStack.remove(tmpStackLevel)
        tmpStackLevel -= 1
      }

      override def visit(lit: LiteralExpression) = {
        throw new UnsupportedOperationException()
      }
    })

    // Exactly one value on the base frame means the whole expression was resolved.
    if(tmpStack(0).size == 1) Some(tmpStack(0)(0))
    else None
  }

}
