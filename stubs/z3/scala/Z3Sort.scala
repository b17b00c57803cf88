// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3):
// a sort.
package z3.scala

import com.microsoft.z3.Sort

class Z3Sort(private[scala] val sort: Sort)
