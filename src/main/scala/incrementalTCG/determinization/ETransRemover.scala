package main.scala.incrementalTCG.determinization

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.tcg._
import scala.math.Ordering.Implicits._
import Array._

/**
 * This class removes the epsilon transitions from the TA
 */

class ETransRemover {
  
  /**
   * This method removes the epsilon transistions from the TA
   * @param automata_input: the TA of interest
   * @param bound: the bound of game graphs construction
   * @return automata_input, whose first template has been changed in place
   */
  
  def removeEpsilon(automata_input: Nta, bound: Int): Nta = {

    val template = automata_input.templates.head._2
    // Both wrappers are built over the first template. s_spec only supplies the clock list for an
    // epsilon source without incoming transitions; all edits go through m_spec.
    val s_spec = new TemplateWithContext("S", automata_input.templates(automata_input.templates.head._1))
    val m_spec = new TemplateWithContext("M", automata_input.templates(automata_input.templates.head._1))
    // These counters are shared by all helpers below, so generated location and transition ids
    // stay distinct within one call.
    var locIdCounter = 10
    var transIdCounter = 10
    // Holds one entry per depth 0..bound counting the locations laid out there; layout uses it for
    // x positions.
    var formater = new scala.collection.mutable.HashMap[Int, Int]()
    (0 to bound).map(e => { formater += ((e, 0)) })
    // Non-clock variables are mapped to null and then filtered out, leaving only clock variables.
    val globVarList = template.getSymbols(classOf[Variable]).map { f =>
      { if (f.aType.isInstanceOf[ClockType]) f else null }
    }.filter(f => f != null)

    /**
     * This method checks if the clock clk1 is on the @param left or right side of a binary operation with operator {[<,<=],[>,>=]}
     * @param b: a binary operation
     * @param op: a operator from the set {<,<=,>,>=}
     * @param left: if is true the left side is analyzed otherwise the other side
     * @param clk1: the identifier of the clock
     * @return true if the clk1 is on left or right side
     */

    def Side(b: BinOp, op: String, left: Boolean, clk1: String): Boolean = {
      (b.operator == op) && ((left && b.left.contains(clk1)) || (!left && b.right.contains(clk1)))
    }

    
    var epsilonCount = 0

    /** creates a new clock expression from a identifier */
    def clockIdent(clk: String): IdentifierExpression = {
      new IdentifierExpression(new Variable(None, clk, new ClockType, "", None))
    }
    
    /*
     * the comparison is non-strict only if the lower bound operator (a) and the upper bound operator (b) are both non-strict;
     * both read bound first, as lowerBoundOf and upperBoundOf give them, and a missing lower bound ("") is 0 <= clock
     */
    def strOp(a:String, b:String):String=if((a=="<="||a=="=="||a=="")&&(b==">="||b=="==")) 
                                                "<=" 
                                            else "<"
    
    /*
     * helper function on the way to add an epsilon transition to the new TCTA
     */

    def addConjunct(a: Expression,exp: Option[Expression]) : Option[Expression] = {
      // An empty input yields just a. Otherwise a is attached on the right of the existing
      // conjunction.
      var expression: Option[Expression] = exp
      if (expression.isDefined) {
        expression = Some(new BinOp("and", expression.get, a))
      } else {
        expression = Some(a)
      }
      expression
    }
    
    /**
     * This method creates an "enabling" transition guard for the clock 
     * @param e: the previous transition guard of the epsilon transition in the template
     * @param clk: One of the clocks as identifier
     * @returns enabling transition guard for the clock named clk
     */

    def EnablingGuardOf(e: Expression, clk: String): Option[Expression] = {
      var exp: Option[Expression] = None

      e.visit(new ExpressionVisitor {

        override def visit(expression: ConstantExpression): Unit = {
          expression.value
        }

        override def visit(bin: BinOp) = {
          // Keeps only upper-bound atoms of clk, such as clk < c or c > clk. Equalities are
          // relaxed, so 5 == x becomes x <= 5. Only "and", "&" and "&&" are descended; other
          // operators contribute nothing, and the result is None if no atom matches.
          if (((bin.left.giveIdent(Nil).contains(clk)) && (bin.operator == "<" || bin.operator == "<=" || bin.operator == "==")) || ((bin.right.giveIdent(Nil).contains(clk)) && (bin.operator == ">" || bin.operator == ">=" || bin.operator == "=="))) {
            if (((bin.operator == "==") && (bin.right.giveIdent(Nil).contains(clk)))) {
              exp = addConjunct(new BinOp("<=",bin.right,bin.left),exp)
            } else if ((bin.operator == "==") && (bin.left.giveIdent(Nil).contains(clk))) {
              exp = addConjunct(new BinOp("<=",bin.left,bin.right),exp)
            } else {
              exp = addConjunct(bin,exp)
            }
          } else if ((bin.operator == "and" || bin.operator == "&" || bin.operator == "&&")) {
            // if i = 1 && x < c
            bin.left.visit(this)
            bin.right.visit(this)
          }

        }
      })
      exp
    }
    
    /**
     * This method creates an "taken" transition guard for the clock 
     * @param e: the previous transition guard of the epsilon transition in the template
     * @param clk: One of the clocks as identifier
     * @returns an "taken" transition guard for the clock named clk
     */

    def TakenGuardOf(e: Expression, clk: String): Option[Expression] = {
      var exp: Option[Expression] = None

      e.visit(new ExpressionVisitor {

        override def visit(expression: ConstantExpression): Unit = {
          expression.value
        }

        override def visit(bin: BinOp) = {

          // Mirror of EnablingGuardOf for lower-bound atoms. For example, x == 5 becomes x >= 5.
          if (((bin.left.giveIdent(Nil).contains(clk)) && (bin.operator == ">" || bin.operator == ">=" || bin.operator == "==")) || ((bin.right.giveIdent(Nil).contains(clk)) && (bin.operator == "<" || bin.operator == "<=" || bin.operator == "=="))) {
            if (((bin.operator == "==") && (bin.right.giveIdent(Nil).contains(clk)))) {
              exp = addConjunct(new BinOp(">=",bin.right,bin.left),exp)
            } else if ((bin.operator == "==") && (bin.left.giveIdent(Nil).contains(clk))) {
              exp = addConjunct(new BinOp(">=",bin.left,bin.right),exp)
            } else {
              exp = addConjunct(bin,exp)
            }
          } else if ((bin.operator == "and" || bin.operator == "&" || bin.operator == "&&")) {
            // if i = 1 && x < c
            bin.left.visit(this)
            bin.right.visit(this)
          }

        }
      })
      exp
    }
    
    /**
     * This method finds a lower bound for the clock (clk) in a transition guard
     * @param exp: the previous transition guard of the epsilon transition in the template
     * @param clk: One of the clocks as identifier
     * @returns the comparison operator and the lower bound of the clock named clk
     */

    def lowerBoundOf(exp: Expression, clk: String): Option[(String, Expression)] = {
      exp match {
        // Expressions without an operator carry no bound.
        case _: ConstantExpression => None
        case _: IdentifierExpression => None
        case _: LiteralExpression => None
        case _: UnOpFront => None
        case bin: BinOp => {
          val op = bin.operator
          val l = bin.left
          val r = bin.right
          // The result reads "bound op clk". For example, x > 33 gives ("<", 33), and x == 4 gives
          // ("==", 4).
          if (((op == "<" || op == "<=" || op == "==") && r.contains(clk))) {
            //33 < x  || 33 <= x
            Some(op, l)
          } else if ((op == ">" || op == ">=" || op == "==") && l.contains(clk)) {
            //x > 33 || x >= 33
            Some((if (op == ">") "<" else if (op == ">=") "<=" else "==", r))
          } else if (op == "and" || op == "or" || op == "&&" || op == "||") {
            // Only "and", "or", "&&" and "||" are descended. The left side is searched first and
            // the first match wins.
            lowerBoundOf(l, clk).orElse(lowerBoundOf(r, clk))
          } else {
            None
          }
          
        }
      }
    }
    
    /**
    * This method finds an upper bound for the clock (clk) in a transition guard
    * @param exp: the previous transition guard of the epsilon transition in the template
    * @param clk: One of the clocks as identifier
    * @returns the comparison operator and the upper bound of the clock named clk
    */

    def upperBoundOf(exp: Expression, clk: String): Option[(String, Expression)] = {
      exp match {
        case _: ConstantExpression => None
        case _: IdentifierExpression => None
        case _: LiteralExpression => None
        case _: UnOpFront => None
        case bin: BinOp => {
          val op = bin.operator
          val l = bin.left
          val r = bin.right
          if ((op == ">" || op == ">=" || op == "==") && r.contains(clk)) {
            //33 > x || 33 >= x
            Some(op, l)
          } else if ((op == "<" || op == "<=" || op == "==") && l.contains(clk)) {
            //x < 33 || x <= 33
            Some((if (op == "<") ">" else if (op == "<=") ">=" else "==", r))
          } else if (op == "and" || op == "or" || op == "&&" || op == "||") {
            upperBoundOf(l, clk).orElse(upperBoundOf(r, clk))
          } else {
            None
          }
        }
      }
    }
    
    /**
    * This method creates an exact bound for the clock (clk) 
    * @param exp: the previous transition guard of the epsilon transition in the template
    * @param clk: One of the clocks as identifier
    * @returns an exact bound for the clock named clk
    */

    def equalBoundOf(exp: Expression, clk: String): Option[(String, Expression)] = {
      exp match {
        case _: ConstantExpression => None
        case _: IdentifierExpression => None
        case _: LiteralExpression => None
        case _: UnOpFront => None
        case bin: BinOp => {
          val op = bin.operator
          val l = bin.left
          val r = bin.right
          if ((op == "==" || op == "=") && r.contains(clk)) {
            //33 == x
            Some((op, l))
          } else if ((op == "==" || op == "=") && l.contains(clk)) {
            //x == 33
            Some((op, r))
          } else if (op == "and" || op == "or" || op == "&&" || op == "||") {
            equalBoundOf(l, clk).orElse(equalBoundOf(r, clk))
          } else {
            None
          }
        }
      }
    }
   
    /**
    * This method reduces the expression.
    * a and true =>  a
    * a or true => true
    * a and false => false
    * a or false => a
    * where a is an expression
    * 
    * @param exp: this expression is reduced
    * @returns a reduced expression
    */

    def reduce(exp: Expression): Option[Expression] = {
      exp match {
       
        // Only logical BinOps are reduced recursively; comparisons and all other expressions are
        // returned as they are.
        case bin: BinOp if ( !(bin.operator == ">" || bin.operator == ">=" || bin.operator == "==" || bin.operator == "<" || bin.operator == "<=") ) => {
          val op = bin.operator
          def isConst(e:Expression,v:String)=e match {
            case c: ConstantExpression if c.value==v => true
            case l: LiteralExpression if l.value=="" => v == "true" // no bound collected
            case _ => false
          }
          val l2 = reduce(bin.left)
          val r2 = reduce(bin.right)
          // The .get calls rely on reduce always returning Some. Only ConstantExpression values
          // "true" and "false" are folded, and the empty LiteralExpression (no bound) as true.
          if((op == "and" || op == "&&")&&isConst(l2.get,"false"))
            Some(ConstantExpression("false"))
          else if((op == "and" || op == "&&")&&isConst(r2.get,"false"))
            Some(ConstantExpression("false"))
          else if((op == "and" || op == "&&")&&isConst(l2.get,"true"))
            r2
          else if((op == "and" || op == "&&")&&isConst(r2.get,"true"))
            l2
          else if((op == "or" || op == "||")&&isConst(l2.get,"true"))
            Some(ConstantExpression("true"))
          else if((op == "or" || op == "||")&&isConst(r2.get,"true"))
            Some(ConstantExpression("true"))
          else if((op == "or" || op == "||")&&isConst(l2.get,"false"))
            r2
          else if((op == "or" || op == "||")&&isConst(r2.get,"false"))
            l2
          else Some(BinOp(op,l2.get,r2.get))
        }  
        
        case a =>  Some(a)
      }
    
    }

    /**
     * This method combines a bound with every bound of the list into constraints on the reset clocks.
     * @param thisBound: the bound of the current transition guard
     * @param boundList: a list of bounds with the clock and the reset clock
     * @param thisClock: the clock of the current bound
     * @returns the conjunction of all combined constraints
     */
    
    def AddSynchConstraint(thisBound: Option[Expression], boundList: List[(Option[Expression], String, String)], thisClock: String) = {

      // An empty boundList yields just true; each entry adds one conjunct.
      boundList.foldLeft(ConstantExpression("true").asInstanceOf[Expression])((exp, bl) => {
        val clk1 = bl._2
        val clk = bl._3
        val bl2 = bl._1

        def CombineGuard(g1: Expression, g2: Expression): Expression = {
            def CombineBound(g1: BinOp, g2: Expression): Expression = {

              g2 match {
                // Conjunctions in g2 are split so that each atom is combined with g1 separately.
                case b: BinOp if (b.operator == "and" || b.operator == "&&") => BinOp(b.operator, CombineBound(g1, b.left), CombineBound(g1, b.right))
                case b: BinOp => {
                  val bOp = b.operator

                  if (!(bOp == ">" || bOp == ">=" || bOp == "==" || bOp == "<" || bOp == "<=")) {

                    b
                  } else {
                  
                  val g1A = Side(g1, "<", false, clk1) || Side(g1, ">", true, clk1)
                  val g1B = Side(g1, "<=", false, clk1) || Side(g1, ">=", true, clk1)

                  val g1C = Side(g1, "<", true, clk1) || Side(g1, ">", false, clk1)
                  val g1D = Side(g1, "<=", true, clk1) || Side(g1, ">=", false, clk1)

                  val opA1 = Side(b, "<", true, clk1) || Side(b, ">", false, clk1)
                  val opA2 = Side(b, "<=", true, clk1) || Side(b, ">=", false, clk1)
                  val opC1 = Side(b, "<", false, clk1) || Side(b, ">", true, clk1)
                  val opC2 = Side(b, "<=", false, clk1) || Side(b, ">=", true, clk1)

                  // Combines a bound of g1 with one of b on clock clk1 into a bound on the reset
                  // clock clk. The result is strict if either input is strict. Example: g1 is x <=
                  // 7 and b is 3 <= x, giving clk <= 4.
                  val res = if ((g1A && opA1)) { Some(">") }
                  else if ((g1A && opA2)) { Some(">") }
                  else if (g1B && opA1) { Some(">") }
                  else if (g1B && opA2) { Some(">=") }
                  else if (g1C && opC1) { Some("<") }
                  else if (g1C && opC2) { Some("<") }
                  else if (g1D && opC1) { Some("<") }
                  else if (g1D && opC2) { Some("<=") }
                  else if ((g1.operator == "==" && b.operator == "==")) { Some("==") }
                  else { None }

                  if (res.isDefined) {
                    // Both bounds must be integer literals; anything else makes toInt throw
                    // NumberFormatException.
                    val g1Value = if (g1.left.contains(clk1)) { g1.right.toString().toInt } else { g1.left.toString().toInt }
                    val g2Value = if (b.left.contains(clk1)) { b.right.toString().toInt } else { b.left.toString().toInt }
                    BinOp(res.get, clockIdent(clk), ConstantExpression((g1Value - g2Value).toString))

                  } else {
                    // A pair of bounds with no rule above, e.g. x <= 7 with x <= 3, turns the
                    // conjunct into false.
                    ConstantExpression("false")
                  }
                }
                }
                // A g2 that is not a BinOp leaves g1 unchanged.
                case _ => { g1 }
              }
            }

          g1 match {
            case b: BinOp if (b.operator == "and" || b.operator == "&&") => BinOp(b.operator, CombineGuard(b.left, g2), CombineGuard(b.right, g2))
            case b: BinOp => {
              val bOp = b.operator

              if (!(bOp == ">" || bOp == ">=" || bOp == "==" || bOp == "<" || bOp == "<=")) {
                
                b
              } else {
                
                CombineBound(b, g2)
              }

            }
            case a@_ => a
          }
        }
        // Both thisBound and the entry's bound must be defined. The callers check the first and
        // build the lists only from defined guards.
        BinOp("and", exp, CombineGuard(thisBound.get, bl2.get))
      })

    }
    
    /**
     * This method adds the enabling guard of a clock to the collected guards.
     * @param t: the epsilon transition
     * @param exp: the guards collected so far
     * @param clk: one of the clocks
     * @returns the collected guards together with the enabling guard of the clock
     */
    
    
    def EnablingStep(t: Transition, exp: Expression, clk: Variable) = {
      val eg = EnablingGuardOf(t.guard.get, clk.name)
      var expression = exp
      if (eg.isDefined) {
        
        // A LiteralExpression marks that nothing has been collected yet. If no clock contributes,
        // the empty literal is returned.
        if (expression.isInstanceOf[LiteralExpression]) {
          expression = eg.get
        } else {
          expression = new BinOp("and", eg.get, expression)
        }
      }
      expression
    }

    
    /**
     * This method adds the taken guard of a clock to the collected guards.
     * @param t: the epsilon transition
     * @param exp: the guards collected so far
     * @param clk: one of the clocks
     * @returns the collected guards together with the taken guard of the clock
     */

    def TakenStep(t: Transition, exp: Expression, clk: Variable) = {
      val tg = TakenGuardOf(t.guard.get, clk.name)
      var expression = exp
      if (tg.isDefined) {

        if (expression.isInstanceOf[LiteralExpression]) {

          expression = tg.get
        } else {

          expression = new BinOp("and", tg.get, expression)
        }
      }
      expression
    }

    /**
     * This method adds a transition to a previous added transition in a new TA
     * 
     * @param newTA: a template with its context to which a transition will be added
     * @param trans: a normal transition (non-epsilon)
     * @param root: the source location of the transition to add
     * @param loc: the target location of the transition to add
     * @param takenGuard: the old transition guard is overwritten with this new transition guard
     * @param resetClocks: every reset clock must be substituted in the new transition guard
     * @param allLowerBounds: the lower bounds of all clocks which are not reset
     * @param allUpperBounds: the uppder bounds of all clocks which are not reset
     * @param hasEqualsConstraint: the equality constraint of the epsilon transition guard, if any
     * @param lowerBoundAndClockAndResetClock: a list of all lower bounds with the clock and the reset clock
     * @param upperBoundAndClockAndResetClock: a list of all upper bounds with the clock and the reset clock
     * @param equalBoundAndClockAndResetClock: a list of all equal bounds with the clock and the reset clock
     * 
     * @returns a new template with its context which contains then the added transition
     */

    def addTransitionToNewTA(newTA: TemplateWithContext, trans: Transition, root: Location, loc: Location, takenGuard: Option[Expression],
      resetClocks: List[String], allLowerBounds: Expression, allUpperBounds: Expression, hasEqualsConstraint: Option[Expression],
      lowerBoundAndClockAndResetClock: List[(Option[Expression], String, String)],
      upperBoundAndClockAndResetClock: List[(Option[Expression], String, String)],
      equalBoundAndClockAndResetClock: List[(Option[Expression], String, String)]): TemplateWithContext = {
      
      
      // Pairs each lower-bound atom of this guard with the upper-bound entries recorded for the
      // same clock on earlier transitions. If nothing matches, reduce leaves Some(true).
      val uB = if (trans.guard.isDefined) { reduce(trans.guard.get.giveIdent(Nil).distinct.foldLeft(new ConstantExpression("true").asInstanceOf[Expression])((exp, clk) => {
        val tg = TakenGuardOf(trans.guard.get, clk)
        val sel = upperBoundAndClockAndResetClock.filter(e => e._2 == clk)
        if (tg.isDefined && sel.size > 0) {
          BinOp("and", AddSynchConstraint(tg, sel, clk), exp)
        } else {
          exp
        }
      })) } else None

      //modify lower bound guards
      val lB = if (trans.guard.isDefined) { reduce(trans.guard.get.giveIdent(Nil).distinct.foldLeft(new ConstantExpression("true").asInstanceOf[Expression])((exp, clk) => {
        val eg = EnablingGuardOf(trans.guard.get, clk)
        val sel = lowerBoundAndClockAndResetClock.filter(e => e._2 == clk)
        if (eg.isDefined && sel.size > 0) {
          BinOp("and", AddSynchConstraint(eg, sel, clk), exp)
        } else {
          exp
        }
      })) } else None

      val eB = if (trans.guard.isDefined) { reduce(trans.guard.get.giveIdent(Nil).distinct.foldLeft(new ConstantExpression("true").asInstanceOf[Expression])((exp, clk) => {
        val eq = trans.guard.get.equalGuard(clk)
        val sel = equalBoundAndClockAndResetClock.filter(e => e._2 == clk)
        if (eq.isDefined && sel.size > 0) {
          BinOp("and", AddSynchConstraint(eq, sel, clk), exp)
        } else {
          exp
        }
      })) } else None

      // The guard is rewritten only if it mentions the first reset clock of the epsilon
      // transition.
      val g = if (!resetClocks.isEmpty && trans.guard.isDefined && trans.guard.get.giveIdent(Nil).contains(resetClocks.head)) {

        // Reset clocks get a marker suffix so that replaceFutureConstraint below targets exactly
        // these occurrences.
        val h = resetClocks.foldLeft(trans.guard.get)((exp, clk) => exp.substitute((clk, clk + "#######")))
        
        // With an equality on the epsilon guard, the rewrite works on the unrenamed guard, and h
        // is not used.
        if(hasEqualsConstraint.isDefined) { 
          trans.guard.get.replaceFutureConstraintEqu(hasEqualsConstraint.get)
        } else {
          Some(resetClocks.foldLeft(h)((exp, clk) => {
            if (trans.guard.get.contains(clk)) {
              exp.replaceFutureConstraint(clk + "#######", allUpperBounds, allLowerBounds)
            } else {
              exp
            }
          }))  
        }
        
      } else {
        trans.guard
      }

      //make new transitions
      val tr = new Transition(trans.x, trans.color, trans.y, Some("tr_" + transIdCounter), newTA.template)
      transIdCounter = transIdCounter + 1

      tr.target = loc
      tr.source = root

      // Missing parts default to true. takenGuard is set only on the first transition after the
      // epsilon transition, because the recursive call passes None for deeper ones.
      tr.guard = Some(BinOp("and", eB.getOrElse(ConstantExpression("true")), BinOp("and", lB.getOrElse(ConstantExpression("true")), BinOp("and", uB.getOrElse(ConstantExpression("true")), BinOp("and", g.getOrElse(new LiteralExpression("true")), takenGuard.getOrElse(new LiteralExpression("true")))))))

      tr.assignment = trans.assignment
      tr.synchronisation = trans.synchronisation

      newTA.template.transitions.+=(tr)

      newTA
    }

    /**
     * This method creates a new non-epsilon transition based on an old normal transition.
     * 
     * @param newTA: a template with its context to which a transition will be added
     * @param unprocessedLoc: the target location of the old normal transition
     * @param root: the source location of the old normal transition
     * @param takenGuard: the old transition guard is overwritten with this new transition guard
     * @param resetClocks: every reset clock must be substituted in the new transition guard
     * @param allLowerBounds: the lower bounds of all clocks which are not reset
     * @param allUpperBounds: the uppder bounds of all clocks which are not reset
     * @param hasEqualsConstraint: the equality constraint of the epsilon transition guard, if any
     * @param lowerBoundAndClockAndResetClock: a list of all lower bounds with the clock and the reset clock
     * @param upperBoundAndClockAndResetClock: a list of all upper bounds with the clock and the reset clock
     * @param equalBoundAndClockAndResetClock: a list of all equal bounds with the clock and the reset clock
     * 
     * @returns a new template with its context which contains then the added transition
     */

    def addSubGraphRec(newTA: TemplateWithContext, unprocessedLoc: Location, root: Location, takenGuard: Option[Expression], resetClocks: List[String], allLowerBounds: Expression,
      allUpperBounds: Expression, hasEqualsConstraint: Option[Expression],
      lowerBoundAndClockAndResetClock: List[(Option[Expression], String, String)],
      upperBoundAndClockAndResetClock: List[(Option[Expression], String, String)],
      equalBoundAndClockAndResetClock: List[(Option[Expression], String, String)]): TemplateWithContext = {

      // Recursion stops only at a location without outgoing transitions, so the graph reachable
      // from unprocessedLoc must be acyclic. Every visit creates fresh copies, so a location
      // reached by two paths is copied twice.
      val outgoing = newTA.template.transitions.filter(tr => tr.source == unprocessedLoc)

      outgoing.foldLeft(newTA)((old, current) => {

        val name = current.target.getName
        
        // Coordinates are random placeholders in 0..999; layout overwrites them for locations
        // within the bound.
        val loc = new Location(Some(name.getOrElse("") + "_newNE" + locIdCounter), current.target.urgent, None, Some((1000 * Math.random).toInt.toString), None, Some((1000 * Math.random).toInt.toString), "id_NE_" + locIdCounter, old.template)
        old.template.locations.+=(("loc_NE_" + locIdCounter, loc))
        locIdCounter = locIdCounter + 1
        
        // Every transition after an epsilon transition must have an assignment. Its first
        // identifier is taken as the clock reset there.
        val c = current.assignment.get.giveIdent(Nil).head

        // Each entry holds (atom, clock of the atom, clock reset on current). uB holds upper-bound
        // atoms and lB holds lower-bound atoms.
        val uB = if (current.guard.isDefined) {
          current.guard.get.giveIdent(Nil).distinct.foldLeft(List[(Option[Expression], String, String)]())((exp, clk) => {

            val eg = EnablingGuardOf(current.guard.get, clk)

            if (eg.isDefined) {
              (eg, clk, c) :: exp
            } else {
              exp
            }

          })
        } else Nil

        val lB = if (current.guard.isDefined) {
          current.guard.get.giveIdent(Nil).distinct.foldLeft(List[(Option[Expression], String, String)]())((exp, clk) => {

            val tg = TakenGuardOf(current.guard.get, clk)

            if (tg.isDefined) {
              (tg, clk, c) :: exp
            } else {
              exp
            }

          })
        } else Nil

        val eB = if (current.guard.isDefined) {
          current.guard.get.giveIdent(Nil).distinct.foldLeft(List[(Option[Expression], String, String)]())((exp, clk) => {

            val eq = current.guard.get.equalGuard(clk)

            if (eq.isDefined) {
              (current.guard.get.equalGuard(clk), clk, c) :: exp
            } else {
              exp
            }

          })
        } else Nil

          // The walk continues from the original target, but the copy at loc becomes the new root.
          // This transition's bound entries are prepended, so every deeper transition is combined
          // with all earlier ones on the path.
          addSubGraphRec(addTransitionToNewTA(old, current, root, loc, takenGuard, resetClocks, allLowerBounds,
                                            allUpperBounds, hasEqualsConstraint,
                                            lowerBoundAndClockAndResetClock,
                                            upperBoundAndClockAndResetClock,
                                            equalBoundAndClockAndResetClock), current.target, loc, None,
              resetClocks.filter(i => !current.assignment.get.giveIdent(Nil).contains(i)), allLowerBounds,
              allUpperBounds, hasEqualsConstraint, lB ::: lowerBoundAndClockAndResetClock,
              uB ::: upperBoundAndClockAndResetClock, eB ::: equalBoundAndClockAndResetClock)
        
      })
    }

    /**
     * This method constructs all possible sequences of normal transition after epsilon transition.
     * 
     * @param newTA: the new TA with its context which must be added
     * @param currentTrans: the current transition before the epsilon transition
     * @param epsilonTrans: the actual epsilon transition
     * @param enablingGuardUnary: the first enabling guard after the epsilon transition which is splitted here in unary expressions
     * 
     * @returns a new TA with its context which contains the new transition sequences
     */

    def addSubGraph(newTA: TemplateWithContext, currentTrans: Transition, epsilonTrans: Transition, enablingGuardUnary: Option[Expression]): TemplateWithContext = {

      val guard = epsilonTrans.guard

      val takenGuard = if (guard.isDefined) {
        Some(guard.get.giveIdent(Nil).foldLeft(new ConstantExpression("true").asInstanceOf[Expression])((exp, clk) => {

          val lb = lowerBoundOf(guard.get, clk)

          exp match {
            case _: ConstantExpression => {
              // The first bound found replaces the initial true. An equality is relaxed to <=, so
              // x == 4 yields 4 <= x.
              if (lb.isDefined) BinOp(if (lb.get._1 == "==") "<=" else lb.get._1, lb.get._2, clockIdent(clk)) else exp
            }
            case _ => {
              if (lb.isDefined) BinOp("and", exp, BinOp(if (lb.get._1 == "==") "<=" else lb.get._1, lb.get._2, clockIdent(clk))) else exp
            }
          }

        }))
      } else None

      //clocks which appear in the guard of the epsilon transition
      val involvedClocks = newTA.clockList.foldLeft(List[Variable]())((list, clock) => { if (epsilonTrans.guard.isDefined && epsilonTrans.guard.get.contains(clock.name)) clock :: list else list })

      val resetClocks = if (epsilonTrans.assignment.isDefined) epsilonTrans.assignment.get.giveIdent(Nil) else Nil

      val allUpperBounds = if (epsilonTrans.guard.isDefined) newTA.clockList.foldLeft(new LiteralExpression("").asInstanceOf[Expression])((exp, clk) => EnablingStep(epsilonTrans, exp, clk)) else new LiteralExpression("")
      val allLowerBounds = if (epsilonTrans.guard.isDefined) newTA.clockList.foldLeft(new LiteralExpression("").asInstanceOf[Expression])((exp, clk) => TakenStep(epsilonTrans, exp, clk)) else new LiteralExpression("")

      val hasEqualsConstraint = if (epsilonTrans.guard.isDefined) epsilonTrans.guard.get.getEqualConstraint else None

      val name = epsilonTrans.target.getName
      
      // A fresh copy of the epsilon target becomes the end of the duplicated incoming transition,
      // skipping the epsilon transition.
      val root = new Location(Some(name.getOrElse("") + "_newNE" + locIdCounter), epsilonTrans.target.urgent, None, Some((1000 * Math.random).toInt.toString), None, Some((1000 * Math.random).toInt.toString), "id_NE_" + locIdCounter, newTA.template)
      newTA.template.locations.+=(("loc_NE_" + locIdCounter, root))
      locIdCounter = locIdCounter + 1

      //make new transitions
      val tr = new Transition(currentTrans.x, currentTrans.color, currentTrans.y, Some("tr_" + transIdCounter), newTA.template)
      transIdCounter = transIdCounter + 1

      tr.target = root
      tr.source = currentTrans.source

      tr.guard = Some(BinOp("and", BinOp("and", currentTrans.guard.getOrElse(new LiteralExpression("true")), enablingGuardUnary.getOrElse(new LiteralExpression("true"))), ConstantExpression("true")))

      tr.assignment = currentTrans.assignment
      tr.synchronisation = currentTrans.synchronisation

      newTA.template.transitions.+=(tr)
      
      addSubGraphRec(newTA, epsilonTrans.target, root, takenGuard, resetClocks, allLowerBounds, allUpperBounds, hasEqualsConstraint, Nil, Nil, Nil)

    }

    /**
     * This method constructs all possible sequences of normal transition after epsilon transition but the first transition is appened to the current location.
     * 
     * @param newTA: the new TA with its context which must be added
     * @param epsilonTrans: the actual epsilon transition
     * @param enablingGuard: the enabling guard of the epsilon transition
     * 
     * @returns a new TA with its context which contains the new transition sequences
     */

    def addSubGraphInit(newTA: TemplateWithContext, epsilonTrans: Transition, enablingGuard: Option[Expression]): TemplateWithContext = {

      val guard = epsilonTrans.guard

      val resetClocks = if (epsilonTrans.assignment.isDefined) epsilonTrans.assignment.get.giveIdent(Nil) else Nil

      val allUpperBounds = if (epsilonTrans.guard.isDefined) newTA.clockList.foldLeft(new LiteralExpression("").asInstanceOf[Expression])((exp, clk) => EnablingStep(epsilonTrans, exp, clk)) else new LiteralExpression("")
      val allLowerBounds = if (epsilonTrans.guard.isDefined) newTA.clockList.foldLeft(new LiteralExpression("").asInstanceOf[Expression])((exp, clk) => TakenStep(epsilonTrans, exp, clk)) else new LiteralExpression("")

      val hasEqualsConstraint = if (epsilonTrans.guard.isDefined) epsilonTrans.guard.get.getEqualConstraint else None

      val takenGuard = if (guard.isDefined) {
        Some(newTA.clockList.foldLeft(new LiteralExpression("true").asInstanceOf[Expression])((exp, clk) => {
          exp match {
            case _: LiteralExpression => {
              // The initial LiteralExpression is replaced by the first clock's taken guard; later
              // clocks are conjoined.
              guard.get.takenGuard(clk.name).getOrElse(new LiteralExpression("true"))
            }
            case _ => {
              if (guard.isDefined) new BinOp("and", exp, guard.get.takenGuard(clk.name).getOrElse(new LiteralExpression("true"))) else exp
            }
          }

        }))

      } else None

      val root = epsilonTrans.source
      
      addSubGraphRec(newTA, epsilonTrans.target, root, takenGuard, resetClocks, allLowerBounds, allUpperBounds, hasEqualsConstraint, Nil, Nil, Nil)

    }

    /**
     * This method removes the transitions leaving a location and all locations reachable from it from the TA
     * 
     * @param newTA: the new TA with its context which must be changed
     * @param loc: the location from which the removal starts
     * 
     * @returns a new TA with its context which does not any longer contain reachable rudimentary locations and dead transitions
     */

    def removeRec(newTA: TemplateWithContext, loc: Location): TemplateWithContext = {
      // filter builds a separate collection, so removing from transitions during the fold does not
      // disturb iteration. Each transition is removed before recursing, so a cycle back to a
      // visited location finds no outgoing transitions left and stops.
      val res = newTA.template.transitions.filter(tr => tr.source == loc).foldLeft(newTA)((newTA, trans) => {

        //delete old transition
        newTA.template.transitions.-=(trans)
        removeRec(newTA, trans.target)

      })
      // Locations are keyed by name. The first key mapping to loc is removed, and nothing happens
      // if it is already gone.
      if (!res.template.locations.filter(l => l._2 == loc).isEmpty) {
        
        res.template.locations.-=(res.template.locations.filter(l => l._2 == loc).head._1)
      }
      res
    }
    
    
    /**
     * This method processes one epsilon transition after another
     * 
     * @param newTA: the new TA with its context which must be changed
     * @param transition: an epsilon transition
     * 
     * @returns a new TA with its context which does not contain the completly processed epsilon transition
     */

    def processOneEpsilon(newTA: TemplateWithContext, transition: Transition): TemplateWithContext = {
      //get the guard and the first matching transition
      val guard = transition.guard
      val matching = newTA.template.transitions.filter(t => t.target == transition.source)

      // Only the first incoming transition is used, and it must carry an assignment.
      val localClocks = if (matching.isEmpty) {
        //head location of the TA => all normal clocks
        s_spec.clockList.map(_.name)
      } else {
        //list of all clock(s) reset on the first incoming transition
        matching.head.assignment.get.giveIdent(Nil).distinct
      }

      //generate new enabling_cond_eps
      val enabling_cond_eps = if (guard.isDefined) {
        // Holds every identifier in the guard, not just clocks; one identifier selects the simple
        // case.
        val involvedClocks = guard.get.giveIdent(Nil).distinct
        if (involvedClocks.length == 1) {
          
          if (localClocks.contains(involvedClocks.head)) {
            
            Some(ConstantExpression("true"))
            
          } else {
            
            // A single clock that is not reset locally must have an upper bound in the guard,
            // otherwise .get throws.
            val ub = upperBoundOf(guard.get, involvedClocks.head).get
            
            Some(new BinOp(if (ub._1 == ">") "<" else "<=", ConstantExpression(involvedClocks.head), ub._2))
          }
        } else {

            // Clocks reset on the first incoming transition, or all clocks when the epsilon source
            // has none.
            val resetOnLast = if (matching.size > 0) { matching.head.assignment.get.giveIdent(Nil) } else { newTA.clockList.map(_.name) }
          
           //xi
           reduce((involvedClocks.foldLeft(None:Option[Expression])((res, xi) => 
             
             //xj
             Some(BinOp("and",BinOp("and",involvedClocks.foldLeft(None:Option[Expression])((all, xj) => {
                if(xi==xj){
                  all
                }else{
                  Some(BinOp("and",all.getOrElse(new ConstantExpression("true")),if(resetOnLast.contains(xi)&&resetOnLast.contains(xj)){
                    new BinOp(strOp(lowerBoundOf(guard.get, xi).get._1,upperBoundOf(guard.get, xj).get._1),lowerBoundOf(guard.get, xi).get._2,upperBoundOf(guard.get, xj).get._2)  
                  }else if(resetOnLast.contains(xi)){
                    // A missing lower bound counts as 0. For example, an upper bound 5 on xj and a
                    // lower bound 2 on xi give the constant 3.
                    val lo = lowerBoundOf(guard.get, xi).getOrElse(("",ConstantExpression("0")))
                    new BinOp(strOp(lo._1,upperBoundOf(guard.get, xj).get._1),ConstantExpression(xj) , new ConstantExpression((upperBoundOf(guard.get, xj).get._2.toString().toInt - lo._2.toString().toInt).toString()))
                  }else if(resetOnLast.contains(xj)){
                    val lo = lowerBoundOf(guard.get, xi).getOrElse(("",ConstantExpression("0")))
                    new BinOp(strOp(lo._1,upperBoundOf(guard.get, xj).get._1),new ConstantExpression((lo._2.toString().toInt - upperBoundOf(guard.get, xj).get._2.toString().toInt).toString()) , ConstantExpression(xi))  
                  }else {
                    val lo = lowerBoundOf(guard.get, xi).getOrElse(("",ConstantExpression("0")))
                    new BinOp(strOp(lo._1,upperBoundOf(guard.get, xj).get._1),new BinOp("-", ConstantExpression(xj) , ConstantExpression(xi)) , new ConstantExpression((upperBoundOf(guard.get, xj).get._2.toString().toInt - lo._2.toString().toInt).toString())) 
                  }))
                }
                
              }).getOrElse(new ConstantExpression("true")),if(resetOnLast.contains(xi)){new ConstantExpression("true")}else{
                // Each clock not reset on the last transition also stays below its own upper
                // bound.
                new BinOp(if (upperBoundOf(guard.get, xi).get._1 == ">") "<" else "<=", new ConstantExpression(xi), upperBoundOf(guard.get, xi).get._2)
              }),res.getOrElse(ConstantExpression("true"))))).getOrElse(ConstantExpression("true"))))
        }
      } else {
        transition.guard
      }

      //the clock reset on the epsilon transition must not be negative
      if (transition.guard.isDefined) {
        // enabling_cond_eps was built from the guard read before this change, so it never holds
        // the added non-negativity clause. addSubGraph and addSubGraphInit read the guard
        // afterwards and do see it. The transition must assign at least one identifier, and only
        // the first one is constrained.
        transition.guard = 
          Some(new BinOp("and",transition.guard.get,new BinOp("<=", new ConstantExpression("0"), ConstantExpression(transition.assignment.get.giveIdent(Nil).head))))
      } else {
        transition.guard =
          Some(new BinOp(">=", ConstantExpression(transition.assignment.get.giveIdent(Nil).head), new ConstantExpression("0")))
      }

      //delete old transition
      newTA.template.transitions.-=(transition)

      //only add the locations if it is not the init location
      val newTA2 = if (newTA.locationMap(newTA.template.init).location == transition.source) {
        // The init location has no incoming transition to duplicate, so the new paths hang
        // directly off the epsilon source.
        addSubGraphInit(newTA, transition, enabling_cond_eps)
      } else {
        //create subgraph from all previous edges
        val source = transition.source
        val previousTransitions = newTA.template.transitions.filter(p => p.target == source)

        // Every transition into the epsilon source gets its own copy of the subgraph behind the
        // epsilon transition.
        previousTransitions.foldLeft(newTA)((old, current) => addSubGraph(old, current, transition, enabling_cond_eps))
      }
      //remove the epsilon target and everything reachable from it if it has no incoming transition any more

      if(newTA2.template.transitions.filter(tr => tr.target == transition.target).isEmpty){
        // The copies created above lead to fresh locations, so only transitions from elsewhere can
        // keep the old target alive.
        removeRec(newTA2, transition.target)
      }else{
        newTA2
      }
    }

    /**
     * 
     * This method processes all related epsilon transitions from the current location and their targets too
     * 
     * @param loc: the current location
     * @param newTA: the new TA (with its context) without some resolved epsilon transitions (rekursively from the init location in depth-first)
     * 
     * @returns new TA which does not contain the completly processed epsilon transition (starting and target locations)
     */

    def processCurrentState(loc: Location, newTA: TemplateWithContext): TemplateWithContext = {

        //for all outgoing epsilon transitions
        newTA.template.transitions.filter(tr => tr.synchronisation.get.giveIdent(Nil).contains("epsilon") && tr.source == loc).foldLeft(newTA)((old, current) => {
          epsilonCount=epsilonCount+1
          processOneEpsilon(old, current)
        })

        // The fold's result is discarded and newTA is returned instead. This works only because
        // every step mutates and returns the same wrapper it was given.
        newTA
    }

    /**
     * 
     * This method searches for all unprocessed locations and begin a search from these locations
     * 
     * @param unprocessedStateList: this list should contain only the initial location in the beginning
     * @param newTA: the new TA without the resolved epsilon transistions, starting with the init location
     * 
     * @returns new TA which does not contain any epsilon transition with at least one normal transition following
     */

    @scala.annotation.tailrec
    def searchNextEpsilonTransition(unprocessedStateList: List[Location], newTA: TemplateWithContext): TemplateWithContext = {

      // No visited set is kept. A location is queued again for each path that reaches it, so
      // termination relies on the non-epsilon transitions forming no cycle.
      if (!unprocessedStateList.isEmpty) {
        
        val h = unprocessedStateList.head
        val updatedNewTA = processCurrentState(h, newTA)

        // The fold's result is discarded for the same reason: processCurrentState mutates the
        // wrapper it receives, and that wrapper is newTA itself.
        newTA.template.transitions.filter(tr => tr.source == h).foldLeft(updatedNewTA)((old, current) => processCurrentState(current.target, old))

        // Only non-epsilon targets are queued; epsilon transitions leaving h were already removed
        // above.
        val nextStates = newTA.template.transitions.filter(tr => tr.source == h && !tr.synchronisation.get.giveIdent(Nil).contains("epsilon")).foldLeft(List[Location]())((old, current) => current.target :: old)
        
      searchNextEpsilonTransition(unprocessedStateList.tail ::: nextStates, updatedNewTA)

        
      } else {
        newTA
      }
    }
    
    searchNextEpsilonTransition(List(m_spec.locationMap(m_spec.template.init).location), m_spec)
    
    println()
    println("no eps: " + m_spec.template.locations.size)
    
    def layout(l:Location, depth:Int):Unit = {
      
        // The depth check keeps formater lookups within 0..bound. Locations deeper than bound are
        // neither placed nor have their outgoing guards reduced.
        if(depth<=bound) {
          
          // x is 100 times the number of locations already placed at this depth, and y is 100
          // times the depth. The third location at depth 2 gets x=200 and y=200.
          l.x = Some((100*formater(depth)).toString)
          l.y = Some((depth*100).toString)
          formater += ((depth,formater(depth)+1))
          
          m_spec.template.transitions.filter(t => t.source == l).foreach{ t => 
            // Guards are simplified only on transitions reached within the bound.
            t.guard = reduce(t.guard.getOrElse(ConstantExpression("true")))
            layout(t.target, depth+1)
          }
        }
    }
    
    layout(m_spec.locationMap(m_spec.template.init).location,0)
      
  
    // The input is returned; the changes reach the caller through the template edited via m_spec.
    automata_input

  }
}
