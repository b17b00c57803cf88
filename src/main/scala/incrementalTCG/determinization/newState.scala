/*
 * Holds a depth, a location and a list of locations each paired with a variable-to-variable map.
 */
package main.scala.incrementalTCG.determinization

import main.scala.incrementalTCG.ast.{Location, Variable}

import scala.collection.immutable.HashMap

/**
 * Overrides neither equals nor hashCode, so instances compare by reference.
 */
class newState (val depth_ :Int,
                val oldStates_ :   List[(Location,HashMap[Variable, Variable])],
                val loc_ :  Location) {

}
