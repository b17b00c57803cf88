package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast.Expression
import main.scala.incrementalTCG.ast.Location

/**
 * Internal class used for TestCase generation
 * Stores a location of the tree_location automaton and belongs to 
 * a automaton in the network (location, number and template)
 */
class LocationContext(val number : Int, val invariant : Seq[Expression], val location : Location) {}
