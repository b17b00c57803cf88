// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a function or constant declaration.
package z3.scala

import com.microsoft.z3.FuncDecl

class Z3FuncDecl(private[scala] val decl: FuncDecl[_]) {
  def getName(): Z3Symbol = new Z3Symbol(decl.getName)
}
