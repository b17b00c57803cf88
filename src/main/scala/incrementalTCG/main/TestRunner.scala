/*
 * Loads a UPPAAL system from XML and saves it unchanged. It then builds the parallel composition
 * of templates P0 and P1, adds it to the system and saves the extended system to a third file.
 */
package main.scala.incrementalTCG.main

import java.util.Calendar
import main.scala.incrementalTCG.ast.Nta
import main.scala.incrementalTCG.tcg.initial.TestCaseGenerator
import main.scala.incrementalTCG.ast.operation.GraphOps

object TestRunner {
  
  private def runLanguageInclusionTest(outputFileNameBase:String, templateSpec : String, templateImp : String, specAst : Nta, impAst : Nta) = {
    val tcg = new TestCaseGenerator(templateSpec, templateImp, specAst, impAst)
    println("Starting Check: %s".format(Calendar.getInstance().getTime()))
    // The bound is 20. The result gives success, the depth reached and an optional model; a
    // present model becomes a test case, while an absent one means no difference within that
    // depth.
    val (success, depth, model) = tcg.languageInclusion(20)
    if (success) {
      if (model.isDefined){
    	 println(model.get)
    	 val test = tcg.generateTC(model.get)
    	 println(test)
      }
      else
         println("Mutant and Spec the same up to bound %s".format(depth))
    }
    else {
      println("Error during language inclusion check")
    }
  }
  
  def main(args : Array[String]) : Unit = {
	  val ast = Nta.loadUppaalSystem("D:\\svn\\PublicFBTCG\\trunk\\momut\\timedautomata\\tests\\LanguageInclusionNonDet.xml")
	  Nta.saveUppaalSystem(ast, "D:\\svn\\PublicFBTCG\\trunk\\momut\\timedautomata\\tests\\LanguageInclusionNonDetLoad.xml", true)
      val mult = GraphOps.parallelComposition(ast.templates("P0"), ast.templates("P1"))
	  // Keyed by the composed template's own name, so the following save writes it with the other
	  // templates.
	  ast.templates += (mult.name -> mult)  
	  Nta.saveUppaalSystem(ast, "D:\\svn\\PublicFBTCG\\trunk\\momut\\timedautomata\\tests\\LanguageInclusionNonDetMult.xml", true)
  }
}
