// A replacement for the Scala Z3 binding (package z3.scala), over Z3's Java API (com.microsoft.z3).
package z3

import com.microsoft.z3.Global

package object scala {
  def toggleWarningMessages(enabled: Boolean): Unit = Global.ToggleWarningMessages(enabled)
}
