package main.scala.incrementalTCG.tcg

import main.scala.incrementalTCG.ast.Transition
import main.scala.incrementalTCG.ast.Expression

/**
 * Internal class used for TestCase generation
 * Stores a transition of the tree_location automaton and belongs to 
 * a automaton in the network (guards, update, synchronization label, number, 
 * transition, source and target location)
 */
class TransitionContext(val transition : Transition, 
					    val guard : Seq[Expression], 
					    val update : Seq[Expression], 
					    val action : Tuple2[String, String],
					    val number : Int,
					    val source : LocationContext,
					    val target : LocationContext) {}
