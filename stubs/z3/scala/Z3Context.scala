// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a Z3 context, with a solver of its own for the solving calls made on the context itself.
package z3.scala

import com.microsoft.z3.{Context, FuncDecl, Sort}

class Z3Context(private[scala] val config: Z3Config) {
  private[scala] val ctx = new Context()
  private val solver = mkSolver()

  def mkStringSymbol(name: String): Z3Symbol = new Z3Symbol(ctx.mkSymbol(name))
  def mkIntSort(): Z3Sort = new Z3Sort(ctx.mkIntSort())
  def mkRealSort(): Z3Sort = new Z3Sort(ctx.mkRealSort())
  def mkBoolSort(): Z3Sort = new Z3Sort(ctx.mkBoolSort())

  def mkFuncDecl(symbol: Z3Symbol, domain: Seq[Z3Sort], range: Z3Sort): Z3FuncDecl =
    new Z3FuncDecl(ctx.mkFuncDecl(symbol.symbol, domain.map(_.sort).toArray, range.sort))

  def getDeclName(decl: Z3FuncDecl): Z3Symbol = decl.getName()

  /** The conjunction of the script's assertions. */
  def parseSMTLIB2String(text: String): Z3AST = parseSMTLIB2String(text, Map.empty, Map.empty)

  def parseSMTLIB2String(text: String, sorts: Map[Z3Symbol, Z3Sort], decls: Map[Z3Symbol, Z3FuncDecl]): Z3AST = {
    val s = sorts.toSeq
    val d = decls.toSeq
    val asserts = ctx.parseSMTLIB2String(text, s.map(_._1.symbol).toArray, s.map(_._2.sort).toArray,
      d.map(_._1.symbol).toArray, d.map(_._2.decl).toArray[FuncDecl[_]])
    new Z3AST(ctx.mkAnd(asserts: _*))
  }

  def mkSolver(): Z3Solver = new Z3Solver(this)

  def assertCnstr(ast: Z3AST): Unit = solver.assertCnstr(ast)
  def check(): Option[Boolean] = solver.check()
  def push(): Unit = solver.push()
  def pop(): Unit = solver.pop()

  /** The model is null unless the check answers true. */
  def checkAndGetModel(): (Option[Boolean], Z3Model) = {
    val answer = check()
    (answer, if (answer == Some(true)) solver.getModel() else null)
  }

  def delete(): Unit = ctx.close()
  override def finalize(): Unit = delete()
}
