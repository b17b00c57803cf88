// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a model; function entries come sorted by their arguments.
package z3.scala

import com.microsoft.z3.{Expr, FuncDecl, IntNum, Model, RatNum, Sort}

// Holds its context so that the context is not finalized (closed) while the model is in use.
class Z3Model(model: Model, private val context: Z3Context) {

  def getModelConstants(): Iterator[Z3FuncDecl] = model.getConstDecls.iterator.map(new Z3FuncDecl(_))

  def getModelConstantInterpretations(): Iterator[(Z3FuncDecl, Z3AST)] =
    model.getConstDecls.iterator.map(d =>
      (new Z3FuncDecl(d), new Z3AST(model.getConstInterp(d.asInstanceOf[FuncDecl[Sort]]))))

  /** (declaration, entries as (arguments, value), else value) for each function. */
  def getModelFuncInterpretations(): Iterator[(Z3FuncDecl, Seq[(Seq[Z3AST], Z3AST)], Z3AST)] =
    model.getFuncDecls.iterator.map { d =>
      val interp = model.getFuncInterp(d.asInstanceOf[FuncDecl[Sort]])
      val entries = interp.getEntries.toSeq.sortBy(e => e.getArgs.toSeq.map(number): Iterable[BigDecimal])
      (new Z3FuncDecl(d), entries.map(e => (e.getArgs.toSeq.map(new Z3AST(_)), new Z3AST(e.getValue))),
        new Z3AST(interp.getElse))
    }

  private def number(e: Expr[_]): BigDecimal = e match {
    case i: IntNum => BigDecimal(i.getBigInteger)
    case r: RatNum => BigDecimal(r.getBigIntNumerator) / BigDecimal(r.getBigIntDenominator)
    case _ => BigDecimal(0)
  }
}
