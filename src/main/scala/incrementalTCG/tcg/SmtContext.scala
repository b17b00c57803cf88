package main.scala.incrementalTCG.tcg

import scala.collection.immutable.HashMap
import z3.scala.Z3FuncDecl
import z3.scala.Z3Context
import z3.scala.Z3Config
import z3.scala.Z3Symbol
import z3.scala.Z3Sort
import z3.scala.toggleWarningMessages

/**
 * Holds two separate Z3 contexts. A Z3 term belongs to the context that created it, so terms
 * cannot be shared between them.
 */
class SmtContext() {

  /**
   * z3Context used to create new asts
   */
  val z3Context = initZ3
    
  /**
   * second z3 context
   */
  val z3Solver : Z3Context =  initZ3
  
  /**
   * current maximal depth of simulation tree 
   */
  var currentDepth : Int = 0
  
  /**
   * depth for which location invariant checking has to be started
   */
  var startCheckingAt : Int = currentDepth

  /**
   * Caches keyed by symbol; the maps are immutable, so adding an entry means reassigning the var.
   */
  var decls : HashMap[Z3Symbol, Z3FuncDecl] = HashMap.empty
  var sorts : HashMap[Z3Symbol, Z3Sort] = HashMap.empty
  
  /**
   * Creates a new z3 context
   */
  private def initZ3 = {
    // MODEL enables model retrieval after a satisfiable check.
    val config = new Z3Config(
      "MODEL" -> true,
      "MACRO_FINDER" -> true
    );

    val context = new Z3Context(config);
    toggleWarningMessages(true);
    context
  }
      
  /**
   * Releases the z3 contexts
   */
  private def free = {
    z3Solver.finalize
    z3Context.delete
  }

  /**
   * Destruktor
   */
  override def finalize(): Unit = {
    // The finally block makes super.finalize run even if freeing the contexts throws.
    try {
      free;
    } finally {
      super.finalize();
    }
  }

}
