// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a term. Integers print as "-1", "2"; a fraction prints as a decimal ("0.75", "-0.75").
package z3.scala

import com.microsoft.z3.{Expr, RatNum}

class Z3AST(private[scala] val expr: Expr[_]) {
  override def toString: String = expr match {
    case r: RatNum if r.getBigIntDenominator != java.math.BigInteger.ONE =>
      (r.getBigIntNumerator.doubleValue / r.getBigIntDenominator.doubleValue).toString
    case _ => expr.toString
  }
}
