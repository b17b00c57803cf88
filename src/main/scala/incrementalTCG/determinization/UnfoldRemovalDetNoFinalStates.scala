package main.scala.incrementalTCG.determinization

import main.scala.incrementalTCG.ast.Nta

/**
 * Unfolds, removes the silent transitions and determinizes the first template in one run, on the
 * fly: no tree is built first, and no state is accepting.
 */
class UnfoldRemovalDetNoFinalStates {
  def doAll(nta: Nta, depth: Int): Nta = Determinizer.determinize(nta, depth, false, false, false)
}
