package main.scala.incrementalTCG.determinization

import main.scala.incrementalTCG.ast.Nta

/**
 * The run of UnfoldRemovalDetNoFinalStates with final states: a state holding a run in an
 * accepting location is accepting, and accepting states are explored first (DetState's priority).
 */
class UnfoldRemovalDetPriorityFinal {
  def doAll(nta: Nta, depth: Int): Nta = Determinizer.determinize(nta, depth, false, false, true)
}
