// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a solver; model.compact is off so that models keep function entries equal to the else value.
package z3.scala

import com.microsoft.z3.{BoolExpr, Status}

class Z3Solver(context: Z3Context) {
  private val solver = context.ctx.mkSolver()
  private val params = context.ctx.mkParams()
  params.add("model.compact", false)
  for ((name, value) <- context.config.params) params.add(name.toLowerCase, value)
  solver.setParameters(params)

  /** Terms made in another context are translated into this one. */
  def assertCnstr(ast: Z3AST): Unit = solver.add(ast.expr.translate(context.ctx).asInstanceOf[BoolExpr])

  /** None when Z3 answers unknown. */
  def check(): Option[Boolean] = solver.check() match {
    case Status.SATISFIABLE => Some(true)
    case Status.UNSATISFIABLE => Some(false)
    case _ => None
  }

  def push(): Unit = solver.push()
  def pop(): Unit = solver.pop()
  def getModel(): Z3Model = new Z3Model(solver.getModel(), context)
}
