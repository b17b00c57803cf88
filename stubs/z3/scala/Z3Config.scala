// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// settings given as (name, value) pairs; each solver of the context takes them as parameters.
package z3.scala

class Z3Config(private[scala] val params: (String, Boolean)*)
