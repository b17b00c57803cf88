// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a symbol; prints as its name and equals any symbol of the same name.
package z3.scala

import com.microsoft.z3.Symbol

class Z3Symbol(private[scala] val symbol: Symbol) {
  override def toString: String = symbol.toString
  override def equals(o: Any): Boolean = o match {
    case s: Z3Symbol => toString == s.toString
    case _ => false
  }
  override def hashCode: Int = toString.hashCode
}
