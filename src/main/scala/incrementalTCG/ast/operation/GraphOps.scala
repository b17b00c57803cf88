/*
 * Builds new automaton templates from existing ones. It instantiates templates that have one int
 * parameter into one concrete copy per value. It forms the product of two templates by exploring
 * pairs of locations breadth-first. It completes or complements a template by sending missing or
 * excluded actions to a new sink or chaos location. Products and completions work on clones of
 * their inputs and move the cloned declarations and symbols into the result under name prefixes.
 * Product states are joined locations keyed by the "A_B" name from getLocationName, and that name
 * also decides when a pair is queued. Expressions are rewritten by ExpressionVisitor subclasses
 * that edit BinOp, UnOpFront and ExpressionList nodes in place.
 */
package main.scala.incrementalTCG.ast.operation

import main.scala.incrementalTCG.ast._

import scala.collection.mutable.{ListBuffer, HashSet, LinkedHashMap, Stack}

object GraphOps {

  /**
   * Replace occurences of an identifier inside an expression with another (constant) expression
   * @param e original expression
   * @param symbol symbol to replace
   * @param newExpr expression to replace with
   * @return newExpr if e is the identifier itself, otherwise the original expression, modified in place
   */
  private def replace(e: Expression, symbol: Symbol, newExpr: ConstantExpression): Expression = {
    // Only an identifier node can itself be replaced; any other node is returned as is, and its
    // children are left to the visitor in replaceIdentifierExpressions.
    e match {
      case l: IdentifierExpression => {
        // A match returns the newExpr instance itself, so every replaced occurrence shares that
        // one constant object.
        if(l.symbol == symbol) newExpr
        else {
          // An identifier that does not match may still mention the symbol in its array index or
          // call arguments, so those are rewritten recursively and stored back on the node.
          if(l.arrayAccess.isDefined)
            l.arrayAccess = Some(replaceIdentifierExpressions(l.arrayAccess.get, symbol, newExpr))
          // Mapping over the Option and then over each argument leaves an absent argument list as
          // None.
          l.functionCallArgs = l.functionCallArgs map (f => f map (replaceIdentifierExpressions(_, symbol, newExpr)))
          e
        }
      }
      case _ => e
    }
  }

  /**
   * Replace occurences of an identifier inside an expression or its subexpressions.
   * @param expr original expression
   * @param symbol symbol to replace
   * @param newExpr constant expression to replace occurences with
   * @return the expression with its occurences replaced
   */
  private def replaceIdentifierExpressions(expr: Expression, symbol: Symbol, newExpr: ConstantExpression): Expression = {
    // The root is handled first because the visitor below can only replace children through their
    // parent's fields, never the root node itself.
    val result = replace(expr, symbol, newExpr)
    result.visit(new ExpressionVisitor {
      override def visit(bin: BinOp) {
        // Children are visited before being replaced, so nested BinOps are rewritten bottom-up: in
        // (p + 1) * p with p bound to 3, the inner sum becomes 3 + 1, then the outer right operand
        // becomes 3.
        bin.left.visit(this); bin.right.visit(this)
        bin.left = replace(bin.left, symbol, newExpr)
        bin.right = replace(bin.right, symbol, newExpr)
      }
      // An expression containing a front unary operator is rejected with
      // UnsupportedOperationException.
      override def visit(un: UnOpFront) = throw new UnsupportedOperationException()

    })
    result
  }

  /**
   * Clones the given template into the given Nta, binding its parameter to 'number'.
   * @return cloned template.
   */
  private def makeClone(parent: Nta, toClone: Template, number: Int, instName: String): Template = {
    // Substitution is applied to the clone made for instName; each counter value gets its own
    // clone.
    val result = toClone.clone(parent, instName)
    //Replace occurences of parameter in template with concrete int.
    val parameterSymbol = result.parameters.getList(0)
    // The constant holds the decimal text of number, e.g. 2 becomes ConstantExpression("2").
    val expression = ConstantExpression(number.toString)
    // The synchronisation, assignment and guard of every edge are rewritten and stored back,
    // because the root expression may itself be the parameter.
    for(f <- result.transitions) {
      if (f.synchronisation.isDefined) f.synchronisation = Some(replaceIdentifierExpressions(f.synchronisation.get, parameterSymbol, expression))
      if (f.assignment.isDefined) f.assignment = Some(replaceIdentifierExpressions(f.assignment.get, parameterSymbol, expression))
      if (f.guard.isDefined) f.guard = Some(replaceIdentifierExpressions(f.guard.get, parameterSymbol, expression))
    }

    // Location invariants can mention the parameter too.
    for(f <- result.locations.values)
      if (f.invariant.isDefined) f.invariant = Some(replaceIdentifierExpressions(f.invariant.get, parameterSymbol, expression))

    //Now that the parameter is concretely bound, we can set the template parameters to an empty list.
    result.parameters.getList.clear()
    result
  }

  /**
   * Only considers templates with one parameter, and also only int parameters.
   */
  def instantiateTemplates(input: Nta): Nta = {
    // All changes go to a clone of input, whose templates map is edited below.
    val result = input.clone

    // New and removed templates are collected first and applied after the loop, because
    // result.templates is being iterated.
    val newTemplates = new ListBuffer[Template]()
    val removeTemplates = new ListBuffer[Template]()

    for ((name, template) <- result.templates) {
      val params = template.parameters.getList
      // A template with no parameters maps over an empty list and is kept unchanged.
      if (params.size > 1)
        throw new UnsupportedOperationException("Templates with more than one param not yet supported.")

      params map { f => {
        f.aType match {
          case it: IntType => {
            // Both bounds of the int type must be present and evaluate to constants; otherwise the
            // template is rejected below.
            val low: Option[Int] = if (it.low.isEmpty) None else Evaluator.tryEvalExpression(it.low.get)
            val high: Option[Int] = if (it.high.isEmpty) None else Evaluator.tryEvalExpression(it.high.get)

            if (!low.isDefined || !high.isDefined)
              throw new UnsupportedOperationException("Int type in template parameter needs constant upper and lower bounds!")
            println("High/low for %s: %s %s".format(name, low, high))
            //Generate and add new templates
            for (counter <- low.get to high.get) {
              // Bounds are inclusive: parameter bounds 0 and 2 on template P yield clones P_0, P_1
              // and P_2. If low exceeds high the range is empty and P is only removed.
              val instName = "%s_%s".format(name, counter)
              println("Adding template %s".format(instName))
              newTemplates += makeClone(result, template, counter, instName)
            }
            //Remove template from nta
            removeTemplates += template
          }
          // Any parameter type other than int is rejected.
          case _ =>
            throw new UnsupportedOperationException("Parameter type in template not supported.")
        }
      } }
    }
    // Each removed template is dropped by name, and String.replace cuts every occurrence of that
    // name out of result.name.
    for(f <- removeTemplates) {
      result.templates.remove(f.name)
      result.name = result.name.replace(f.name, "")
    }
    // Each clone is added by name and prepended to result.name with ", ", so the last clone added
    // comes first.
    for(f <- newTemplates) {
      result.templates += (f.name -> f)
      result.name = f.name + ", " + result.name
    }
    result
  }

  /**
   * Moves all declarations from toRename to existing, renaming by prefixing prefix.
   * @return a function resolving an original symbol name to the renamed symbol
   */
  def renameAndAddDeclarations(prefix: String, toRename: SymbolTable, existing: SymbolTable): (String => Option[Symbol]) = {
    //Get all the symbols and rename them according to rule
    toRename.getSymbols.foreach(f => {
      // Example: prefix "Loc1" and symbol "x" give "Loc1_x".
      val newName = "%s_%s".format(prefix, f.name)
      // A clash aborts with UnsupportedOperationException; symbols renamed before the clash stay
      // renamed and added.
      if(existing.isDefined(newName))
        throw new UnsupportedOperationException("Cannot rename symbols. Name '%s' already taken.".format(newName))
      // The symbol object itself is renamed and then added to existing; the callers shown clear
      // toRename afterwards.
      f.name = newName
      existing.add(f)
    })
    //Return a new name retrieval function
    (symname: String) => {
      // The returned lookup applies the same prefix rule against existing and yields None when the
      // prefixed name is absent.
      val newName = "%s_%s".format(prefix, symname)
      if (existing.isDefined(newName))
        Some(existing.get(newName))
      else
        None
    }
  }

  /**
   * Joins the two names with "_", using locationName when present: "A1" and "B2" give "A1_B2".
   */
  private def getLocationName(a: Location, b: Location) : String = {
    "%s_%s".format(a.locationName getOrElse a.name, b.locationName getOrElse b.name)
  }

  /**
   * Works on clones of both locations, so the symbol moving and clearing below touch the clones
   * only.
   */
  private def joinLocations(scope: Template, loc1: Location, loc2: Location): Location = {
    val name = getLocationName(loc1, loc2)
    val result = Location(name, scope)
    // Accepting is combined from both flags by getAccepting.
    result.accepting = getAccepting(loc1, loc2)
    val loc1Clone = loc1.clone(scope)
    val loc2Clone = loc2.clone(scope)

    //Move declarations to new location by prefixing them
    renameAndAddDeclarations("Loc1", loc1Clone.symbols, result.symbols)
    // The first location's symbols get the prefix Loc1_ and the second's get Loc2_, so an x
    // declared in both becomes Loc1_x and Loc2_x without clashing.
    renameAndAddDeclarations("Loc2", loc2Clone.symbols, result.symbols)

    //Clear old locations' symbol tables so that we don't get surprises after operating with such locations.
    loc1Clone.symbols.clear
    loc2Clone.symbols.clear

    // Invariants are cloned into the new location: I1 and I2 give I1 && I2, a single one is used
    // alone, and none gives None.
    result.invariant =
      if(loc1Clone.invariant.isDefined && loc2Clone.invariant.isDefined)
        Some(BinOp("&&", loc1Clone.invariant.get.clone(result), loc2Clone.invariant.get.clone(result)))
      else if(loc1Clone.invariant.isDefined)
        Some(loc1Clone.invariant.get.clone(result))
      else if(loc2Clone.invariant.isDefined)
        Some(loc2Clone.invariant.get.clone(result))
      else None
    //Clear old locations' invariants so that we don't get surprises after operating with such locations.
    loc1Clone.invariant = None
    loc2Clone.invariant = None

    result
  }

  /**
   * Returns the joined location and whether it was newly added. The callback f runs only for a new
   * name, which is how the product builders queue each location pair once.
   */
  private def joinAndAddLocations(t: Template, loc1: Location, loc2: Location, x: Option[String], y: Option[String], f: () => Unit) = {
    val result = GraphOps.joinLocations(t, loc1, loc2)
    // Coordinates are set before the existence check, so they matter only when the location is
    // new; an existing location is returned unchanged.
    result.x = x
    result.y = y
    // Locations are identified by their joined name alone.
    if(!t.locations.contains(result.name)) {
      t.locations += ( result.name -> result )
      f()
      (result, true)
    }
    else
      (t.locations(result.name), false)
  }

  private def joinTransitions(startLoc: Location, targetLoc: Location, scope: Template,
                      transitionA: Transition, transitionB: Transition, switchToOutputs: Boolean): Transition = {
    // The new edge runs from startLoc to targetLoc in scope; both source edges are cloned against
    // those endpoints first.
    val result = Transition(startLoc, targetLoc, scope)

    val transitionAClone = transitionA.clone(scope, startLoc, targetLoc)
    val transitionBClone = transitionB.clone(scope, startLoc, targetLoc)

    //Move declarations to the new transition by prefixing them
    renameAndAddDeclarations("TA", transitionAClone.symbols, result.symbols)
    // Edge-local symbols get the prefixes TA_ and TB_, matching the scheme in joinLocations.
    renameAndAddDeclarations("TB", transitionBClone.symbols, result.symbols)

    //Clear old transition's symbol tables so that we don't get surprises after operating with such transitions.
    transitionAClone.symbols.clear
    transitionBClone.symbols.clear

    // The joined edge takes its synchronisation from transitionA only; transitionB's label is
    // dropped.
    result.synchronisation = transitionAClone.synchronisation match {
      case Some(e) => Some(e.clone(result))
      case _ => None
    }

    // With switchToOutputs every identifier in the label is marked "!"; this needs transitionA to
    // have a synchronisation, since .get on None throws.
    if(switchToOutputs == true) {
      result.synchronisation.get.visit(
        new ExpressionVisitor {
          override def visit(id: IdentifierExpression) {
            id.syncDirection = Some("!")
          }
        }
      )
    }

    // Guards combine like invariants: both present give A && B, otherwise whichever exists, else
    // None.
    if (transitionAClone.guard.isDefined && transitionBClone.guard.isDefined)
      result.guard = Some(BinOp("&&", transitionAClone.guard.get.clone(result), transitionBClone.guard.get.clone(result)))
    else
      result.guard =
        if(transitionAClone.guard.isDefined)
          Some(transitionAClone.guard.get.clone(result))
        else if(transitionBClone.guard.isDefined)
          Some(transitionBClone.guard.get.clone(result))
        else None

    // When both edges assign, a fresh ExpressionList holds A's assignment followed by B's, each
    // cloned; an assignment that is already a list becomes one nested element.
    if (transitionAClone.assignment.isDefined && transitionBClone.assignment.isDefined) {
      val eList = new ExpressionList()
      transitionAClone.assignment.foreach(e => eList.expressions += e.clone(result))
      transitionBClone.assignment.foreach(e => eList.expressions += e.clone(result))
      result.assignment = Some(eList)
    } else
      // With only one assignment present, that one is cloned alone.
      result.assignment =
        if(transitionAClone.assignment.isDefined)
          transitionAClone.assignment match {
            case Some(e) => Some(e.clone(result))
            case _ => None
          }
        else if(transitionBClone.assignment.isDefined)
          transitionBClone.assignment match {
            case Some(e) => Some(e.clone(result))
            case _ => None
          }
        else None

    result
  }

  /**
   * Buckets an edge under its action: the first buffer holds edges from template A, the second
   * from B. LinkedHashMap keeps actions in first-seen order.
   */
  private def enqueue(queue: LinkedHashMap[String, (ListBuffer[Transition], ListBuffer[Transition])],
                      action: String, transition: Transition, inA: Boolean) {
    if(!queue.contains(action))
      queue += (action -> (new ListBuffer[Transition](), new ListBuffer[Transition]()))
    if(inA)
      queue(action)._1 += transition
    else
      queue(action)._2 += transition
  }

  /**
   * Derives each template's input and output action names and delegates to the six-argument
   * overload.
   */
  def parallelComposition(a: Template, b: Template): Template = {
    val inputsA = Template.getInputs(a)
    val outputsA = Template.getOutputs(a)
    val inputsB = Template.getInputs(b)
    val outputsB = Template.getOutputs(b)
    parallelComposition(a, inputsA, outputsA, b, inputsB, outputsB)
  }

  /**
   * Both flags defined give their AND, e.g. Some(true) and Some(false) give Some(false). One
   * defined gives that one, e.g. Some(true) and None give Some(true). Neither gives None.
   */
  private def getAccepting(a: Location, b: Location): Option[Boolean] = {
    if (a.accepting.isDefined && b.accepting.isDefined)
      Some(a.accepting.get && b.accepting.get)
    else if (a.accepting.isDefined)
      a.accepting
    else if(b.accepting.isDefined)
      b.accepting
    else None
  }

  def parallelComposition(
                           a: Template, inputsA: HashSet[String], outputsA: HashSet[String],
                           b: Template, inputsB: HashSet[String], outputsB: HashSet[String]): Template = {
    // Both templates must share one parent scope and have no parameters left, so parameterised
    // templates must go through instantiateTemplates first.
    require(a.getParentScope.get == b.getParentScope.get)
    require(a.parameters.getList.size == 0)
    require(b.parameters.getList.size == 0)

    // The product is named "A_B" after the two template names.
    val result = new Template("%s_%s".format(a.name, b.name), a.getParentScope.get)
    val aClone = a.clone(a.getParentScope.get)
    val bClone = b.clone(b.getParentScope.get)

    // Template declarations move under the template name as prefix, so A's x becomes A_x.
    renameAndAddDeclarations(aClone.name, aClone.declarations, result.declarations)
    renameAndAddDeclarations(bClone.name, bClone.declarations, result.declarations)

    // An action is independent for A if A reads it and B does not write it, or A writes it and B
    // does not read it. Example: A in {a}, out {b} and B in {b}, out {c} give nonSyncA {a},
    // nonSyncB {c}, sync {b}.
    val nonSyncA = (inputsA -- outputsB) ++ (outputsA -- inputsB)
    val nonSyncB = (inputsB -- outputsA) ++ (outputsB -- inputsA)
    val sync = (outputsB intersect inputsA) ++ (outputsA intersect inputsB)

    //Add explicitly the initial location.
    val initCloneA = aClone.locations(aClone.init)
    val initCloneB = bClone.locations(bClone.init)

    // Unlike joined successors, the initial location is built with Location directly, setting only
    // accepting and the coordinates 0,0.
    val initLocName = getLocationName(initCloneA, initCloneB)
    val initLoc = Location(initLocName, result)
    initLoc.accepting = getAccepting(initCloneA, initCloneB)
    initLoc.x = Some("0")
    initLoc.y = Some("0")
    result.init = initLocName
    result.locations += (initLocName -> initLoc)

    // toExplore is a FIFO queue of location pairs, so the product is built breadth-first from the
    // initial pair.
    val toExplore = new ListBuffer[(Location, Location)]
    toExplore += ( (aClone.locations(aClone.init), bClone.locations(bClone.init)) )

    while(toExplore.size > 0) {
      val (stateA, stateB) = toExplore.remove(0)
      // This pair's joined location already exists, either as the initial location or from
      // joinAndAddLocations.
      val startLoc: Location = result.locations(getLocationName(stateA, stateB))
      println(getLocationName(stateA, stateB))

      val outgoingA = Template.getOutgoingTransitions(aClone, stateA)
      val outgoingB = Template.getOutgoingTransitions(bClone, stateB)

      // Synchronising edges are collected per action and split by output or input direction; they
      // are paired only after all outgoing edges of both sides are seen.
      val waitingOnSyncOut = new LinkedHashMap[String, (ListBuffer[Transition], ListBuffer[Transition])]()
      val waitingOnSyncIn = new LinkedHashMap[String, (ListBuffer[Transition], ListBuffer[Transition])]()

      // Yields every outgoing edge of A tagged true, then every edge of B tagged false.
      val transitionIterator = new Iterator[(Boolean, Transition)] {
        val aIterator = outgoingA.iterator
        val bIterator = outgoingB.iterator
        var fromA = true
        def hasNext(): Boolean = aIterator.hasNext || bIterator.hasNext
        def next(): (Boolean, Transition) = {
          if(aIterator.hasNext) (true, aIterator.next())
          else (false, bIterator.next())
        }
      }

      for((fromA, trans) <- transitionIterator) {
        val (action, direction) = Transition.getAction(trans)
        // An independent A action moves A alone: the successor pairs A's target with B's current
        // location, and the edge is copied with the new endpoints.
        if(fromA && (nonSyncA contains action)) {
          val (location, _) = joinAndAddLocations(result, trans.target, stateB,
                                                  trans.target.x, trans.target.y, () => { toExplore += ( (trans.target, stateB) )})
          val newTrans = Transition(trans, result, Some(startLoc), Some(location))
          result.transitions += newTrans
        }
        else if(nonSyncB contains action) {
          // An independent B action moves B alone and keeps A's location.
          val (location, _) = joinAndAddLocations(result, stateA, trans.target,
                                                  trans.target.x, trans.target.y, () => { toExplore += ( (stateA, trans.target) )})
          val newTrans = Transition(trans, result, Some(startLoc), Some(location))
          result.transitions += newTrans
        }
        else {
          // Any other action must be in sync; otherwise the alphabets do not cover this edge, and
          // the three sets are reported.
          if(!sync.contains(action)) {
            throw new UnsupportedOperationException(("Internal error. Action %s supposed to synchronize." +
              "\n Alphabets: nonSA: %s nonSB %s sync %s").format(action, nonSyncA.mkString(", "), nonSyncB.mkString(", "), sync.mkString(", ")))
          }
          require(sync.contains(action))
          // Outputs go to waitingOnSyncOut and inputs to waitingOnSyncIn, each still split by the
          // template they came from.
          if(direction.get == "!")
            enqueue(waitingOnSyncOut, action, trans, fromA)
          else
            enqueue(waitingOnSyncIn, action, trans, fromA)
        }
      }
      val transitionsA = new HashSet[Transition]()
      transitionsA ++= outgoingA

      // An action pairs up only if some edge outputs it and some edge reads it at this state pair;
      // otherwise it yields no edge here.
      for( (key, value) <- waitingOnSyncOut) {
        if(waitingOnSyncIn.contains(key)) {
          val (syncOutListA, syncOutListB) = waitingOnSyncOut(key)
          val (syncInListA, syncInListB) = waitingOnSyncIn(key)
          // After these four checks only one shape remains: one template only outputs the action
          // and the other only reads it.
          if(syncOutListA.size > 0 && syncInListA.size > 0)
            throw new UnsupportedOperationException("Template A outputs AND reads syncing action %s".format(key))
          if(syncOutListB.size > 0 && syncInListB.size > 0)
            throw new UnsupportedOperationException("Template B outputs AND reads syncing action %s".format(key))
          if(syncOutListA.size > 0 && syncOutListB.size > 0)
            throw new UnsupportedOperationException("Both templates output syncing action %s".format(key))
          if(syncInListA.size > 0 && syncInListB.size > 0)
            throw new UnsupportedOperationException("Both templates read syncing action %s".format(key))

          // producedByA decides which side supplies the output edges and which the input edges.
          val producedByA = syncOutListA.size > 0
          //for all pairs (oA, iB) and (oB, iA) where oX \in transOut and iX \in transIn
          for(producingTrans <- if(producedByA) syncOutListA else syncOutListB) {
            for(consumingTrans <- if(producedByA) syncInListB else syncInListA) {
              // Every output edge is paired with every input edge; transitionSystemA and
              // transitionSystemB always hold A's edge and B's edge, whichever side produced.
              val transitionSystemA = if(producedByA) producingTrans else consumingTrans
              val transitionSystemB = if(producedByA) consumingTrans else producingTrans
              // The joined target takes x from A's target and y from B's target.
              val (location, _) = joinAndAddLocations(result, transitionSystemA.target, transitionSystemB.target,
                                                      transitionSystemA.target.x, transitionSystemB.target.y,
                                                      () => { toExplore += ( (transitionSystemA.target, transitionSystemB.target) )})
              // The joined label is taken from A's edge and marked as an output.
              val newTrans = joinTransitions(startLoc, location, result, transitionSystemA, transitionSystemB, true)
              result.transitions += newTrans
            }
          }
        }
      }
    }
    result
  }

  /**
   * Returns all but the first element, or an empty buffer when there is at most one element.
   */
  private def optTail[T](in: ListBuffer[T]) = if(in.size > 1) in.tail else new ListBuffer[T]()

  /**
   * Extracts constant updates to variables from an Expression e, and returns them as a mapping:
   * variable name -> Nat
   *
   * @param e Expression that can contain updates only
   */
  private def getUpdates(e: Expression) = {
    // Keys are fully qualified variable names; a later assignment to the same variable overwrites
    // the earlier value.
    val updates: LinkedHashMap[String, Int] = new LinkedHashMap[String, Int]()
    // Accepts one assignment or an ExpressionList of them; any other BinOp operator or a literal
    // raises UnsupportedOperationException.
    e.visit( new ExpressionVisitor {
      private var lhs = false
      private var level = 0
      private var updateVariableName = None: Option[String]
      override def visit(list: ExpressionList) {
        list.expressions foreach {f => f.visit(this)}
      }
      override def visit(bin: BinOp) {
        bin.operator match {
          case "=" =>
            val varToUpdate = bin.left match {
              // The left side's symbol is cast to Variable.
              case a: IdentifierExpression => a.symbol.asInstanceOf[Variable]
              case _ => throw new UnsupportedOperationException("LHS of assignment must be identifier.")
            }
            // The right side must reduce to an Int: x = 2 records x -> 2, and a right side
            // Evaluator cannot reduce is rejected.
            val newValue = Evaluator.tryEvalExpression(bin.right)
            if (!newValue.isDefined)
              throw new UnsupportedOperationException("Var update not a constant!")
            updates += (varToUpdate.fullyQualifiedName -> newValue.get)
          case _ => throw new UnsupportedOperationException("Assignment expected.")
        }
      }
      override def visit(lit: LiteralExpression) = throw new UnsupportedOperationException()
    } )
    updates
  }

  /**
   *
   * Replaces occurences of variables in the given expression with values from the 'variableReplacement' map
   * @return expression with replaced variables
   */
  private def updateExpression(e: Expression,
                              variableReplacement: LinkedHashMap[String, Int]): Expression = {
    // An empty map returns e as it is, without visiting it.
    if(variableReplacement.size == 0)
      return e
    // The visitor rebuilds the tree bottom-up: each visit pushes its resulting node, and a parent
    // pops each child right after visiting it, so the stack ends holding only the root.
    val exprStack = new Stack[Expression]()

    e.visit( new ExpressionVisitor {
      // Every identifier must refer to a Variable. One found in the map becomes a new constant of
      // its value: with x -> 5, x <= 3 becomes 5 <= 3.
      override def visit(id: IdentifierExpression) {
        val variableSym = id.symbol.asInstanceOf[Variable]
        val fullName = variableSym.fullyQualifiedName
        exprStack push {
          if(variableReplacement.contains(fullName))
            ConstantExpression("%s".format(variableReplacement(fullName)))
          else id
        }
      }

      override def visit(expression: ConstantExpression) {
        exprStack push expression
      }

      override def visit(bin: BinOp) {
        // Each child is popped straight after its own visit, so pops match pushes left then right;
        // the node is updated in place and pushed back.
        bin.left.visit(this); bin.left = exprStack.pop
        bin.right.visit(this); bin.right = exprStack.pop
        exprStack push bin
      }

      override def visit(un: UnOpFront) {
        un.child.visit(this); un.child = exprStack.pop
        exprStack push un
      }

      // List elements are rebuilt in order into a fresh buffer that is assigned back to the list
      // node.
      override def visit(list: ExpressionList) {
        val expressions = new ListBuffer[Expression]()
        list.expressions foreach (f => {f.visit(this); expressions += exprStack.pop } )
        list.expressions = expressions
        exprStack push list
      }

      override def visit(lit: LiteralExpression) = throw new UnsupportedOperationException()
    } )
    // The single remaining entry is the root, possibly replaced.
    exprStack.pop
  }

  /**
   * Returns a clone of loc's invariant with the constants assigned by updates put in, i.e. the
   * invariant in terms of values right after an edge with those updates. Requires loc to have an
   * invariant.
   */
  private def getInvariantWithInlinedUpdates(updates: Option[Expression], loc: Location) = {
    require(loc.invariant.isDefined)
    if(updates.isDefined)
      updateExpression(loc.invariant.get.clone(loc),
        getUpdates(updates.get))
    else loc.invariant.get.clone(loc)
  }

  /**
   * Conjoins an edge's cloned guard with a prepared invariant, or returns whichever is present.
   * With neither present, invariant.get throws; the callers shown first check that every edge has
   * a guard or a target invariant.
   */
  private def getExprForTransition(t: Transition, invariant: Option[Expression]) = {
    if(t.guard.isDefined && invariant.isDefined)
      BinOp("&&", t.guard.get.clone(t), invariant.get)
    else if(t.guard.isDefined)
      t.guard.get.clone(t)
    else invariant.get
  }

  /**
   * Negates a template wrt to its alphabet.
   * The template should be "flat" (any sync expressions are plain identifiers).
   * The alphabet should be specified as a list of tuples (channel, direction, index into channel array)
   */
  def negate(t: Template, alphabet: ListBuffer[(Channel, Option[String], Option[Int])]): Template = {
    // Works on a clone renamed Neg_<name>.
    val result = t.clone(t.getParentScope.get)
    result.name = "Neg_%s".format(t.name)
    // io maps each alphabet action name to its channel, direction and index; entries with the same
    // name collapse into one, in insertion order.
    val io = alphabet.foldLeft(new LinkedHashMap[String, (Channel, Option[String], Option[Int])]())((a, b) => {a += ( Transition.getActionName(b._1, b._2, b._3).toString -> b ); a})

    //1. Create sink
    val sink = Location("Sink_" + t.name, result)
    // The sink joins result.locations before step 3, so the loop below also flips its Some(false)
    // to Some(true). A location with no accepting flag counts as false and so becomes accepting.
    sink.accepting = Some(false)
    result.locations += (sink.name -> sink)

    //2. Add self-loops on sink for each alphabet symbol
    for( (sym: Channel, dir: Option[String], index: Option[Int]) <- io.values ) {
      // Each alphabet action gets a sink self-loop labelled with its channel, its direction and,
      // if given, a constant array index.
      val loop = Transition(sink, sink, result)
      val expr = IdentifierExpression(sym)
      expr.syncDirection = dir
      expr.arrayAccess = if(index.isEmpty) None else Some(ConstantExpression("%s".format(index.get)))
      loop.synchronisation = Some(expr)
      result.transitions += loop
    }

    //3. For every state
    for((locName, location) <- result.locations) {
      //3.1. Invert accepting attribute
      location.accepting = Some( !location.accepting.getOrElse(false) )

      //3.2. Find alphabet symbols on which no edge is present and add those edges to sink
      val transitionsOutgoing = result.transitions.filter(p => p.source.name == location.name)

      // Outgoing edges of this location that have a synchronisation are grouped by action name;
      // edges without one are ignored.
      val syncs = transitionsOutgoing.foldLeft(new LinkedHashMap[String, ListBuffer[Transition]]()) ((a, b) => {
          if(b.synchronisation.isDefined) {
            val name = Transition.getAction(b).toString
            if(!a.contains(name)) a += (name -> new ListBuffer[Transition]())
            a(name) += b
          }
          a
        }
      )
      // Every alphabet action without an outgoing edge here gets an unguarded edge to the sink.
      val missing = io.keySet -- syncs.keySet
      for(key <- missing) {
        val (chan: Channel, dir, idx) = io(key)
        val expr = IdentifierExpression(chan)
        expr.arrayAccess =
          if(idx.isEmpty) None
          else Some(ConstantExpression("%s".format(idx.get)))
        expr.syncDirection = dir

        val newTrans = Transition(location, sink, result)
        newTrans.synchronisation = Some(expr)
        result.transitions += newTrans
      }

      //3.3. handle syncs with the same symbol but different guards
      for( (syncSym, transList) <- syncs) {
        //Check if all trans with this symbol have a guard. If not, then these guards play no role
        //in determinism as we already have transitions bearing this symbol added
        if(transList.forall(p => p.guard.isDefined || p.target.invariant.isDefined)) {
          // Reached only when every edge with this action has a guard or a target invariant.
          val newTrans = Transition(location, sink, result)

          // Each target invariant is rewritten with the edge's constant updates, so it refers to
          // values after the step.
          val invariants = transList.map(t => if(t.target.invariant.isDefined)
            Some(getInvariantWithInlinedUpdates(t.assignment, t.target)) // Clone it so as to remain in the same scope
            else None)

          //AND the invariants with the guards
          val headExpression = getExprForTransition(transList.head, invariants.head)
          // Per-edge conditions are folded left with &&: edges e1, e2, e3 give (c1 && c2) && c3.
          val conjGuard = optTail(transList zip invariants).foldLeft( headExpression )(
            (a, b) => BinOp("&&", a, getExprForTransition(b._1, b._2))
          )

          // The grouped action name must be a key of io; a missing key makes this lookup throw.
          val (chan: Channel, dir, idx) = io(syncSym)
          val sExpr = IdentifierExpression(chan)
          sExpr.syncDirection = dir
          sExpr.arrayAccess = if(idx.isEmpty) None else Some(ConstantExpression("%s".format(idx.get)))
          newTrans.synchronisation = Some(sExpr)

          // The sink edge is enabled when the conjunction fails; guards x < 2 and x > 5 give not(x
          // < 2 && x > 5).
          val guard = UnOpFront("not", conjGuard)
          newTrans.guard = Some( guard )
          //Only add transition if guard is not trivially false.
          if(Evaluator.tryEvalExpression(guard).getOrElse(1) != 0)
            // The edge is dropped only if Evaluator reduces the negated guard to 0; a guard it
            // cannot reduce defaults to 1 and is kept.
            result.transitions += newTrans
        }
      }
    }
    result
  }

  /**
   * Swaps "!" and "?" in place on every edge whose label is a plain identifier; a missing
   * direction stays None, and other label shapes are left unchanged.
   */
  def flipIO(t: Template): Unit = {
    t.transitions foreach { trans => {
        if(trans.synchronisation.isDefined) {
          trans.synchronisation.get match {
          case e: IdentifierExpression => {
              e.syncDirection = e.syncDirection.map(d => if(d == "!") "?" else "!")
            }
          case _ =>
          }
        }
      }
    }
  }

  /**
   * Builds a channel_index_direction key with empty parts for missing values: channel c, index 2,
   * "!" give "c_2_!", and channel c with only "?" gives "c__?".
   */
  private def actionString(input: (Channel, Option[String], Option[Int])): String =
    "%s_%s_%s".format(input._1.name, input._3.getOrElse(""), input._2.getOrElse(""))

  /**
   * Actions synchronise when both alphabets contain the identical key, direction included, so a?
   * pairs with a? and a! with a!, but a! never pairs with a?.
   */
  def parallelCompositionSameLabels(
                                     name: String,
                                     a: Template, ioA: ListBuffer[(Channel, Option[String], Option[Int])],
                                     b: Template, ioB: ListBuffer[(Channel, Option[String], Option[Int])]): Template = {
    require(a.getParentScope.get == b.getParentScope.get)
    require(a.parameters.getList.size == 0)
    require(b.parameters.getList.size == 0)

    // The product takes the given name rather than A_B.
    val result = new Template(name, a.getParentScope.get)
    val aClone = a.clone(a.getParentScope.get)
    val bClone = b.clone(b.getParentScope.get)

    renameAndAddDeclarations(aClone.name, aClone.declarations, result.declarations)
    renameAndAddDeclarations(bClone.name, bClone.declarations, result.declarations)

    // Each IO list is reduced to a set of actionString keys.
    val actionsA = ioA.foldLeft(new HashSet[String]()) ((a,x) => a += actionString(x))
    val actionsB = ioB.foldLeft(new HashSet[String]()) ((b,x) => b += actionString(x))

    val syncingActions = actionsA intersect actionsB
    val nonSyncingA    = actionsA -- syncingActions
    val nonSyncingB    = actionsB -- syncingActions
    println("Sync: %s".format(syncingActions))
    println("NonSync A: %s".format(nonSyncingA))
    println("NonSync B: %s".format(nonSyncingB))
    //Add explicitly the initial location.
    val initCloneA = aClone.locations(aClone.init)
    val initCloneB = bClone.locations(bClone.init)

    val initLocName = getLocationName(initCloneA, initCloneB)
    val initLoc = Location(initLocName, result)
    initLoc.accepting = getAccepting(initCloneA, initCloneB)
    initLoc.x = Some("0")
    initLoc.y = Some("0")
    result.init = initLocName
    result.locations += (initLocName -> initLoc)

    val toExplore = new ListBuffer[(Location, Location)]
    toExplore += ( (aClone.locations(aClone.init), bClone.locations(bClone.init)) )

    while(toExplore.size > 0) {
      val (stateA, stateB) = toExplore.remove(0)
      val startLoc: Location = result.locations(getLocationName(stateA, stateB))

      val outgoingA = Template.getOutgoingTransitions(aClone, stateA)
      val outgoingB = Template.getOutgoingTransitions(bClone, stateB)

      val syncingTransitions = new LinkedHashMap[String, (ListBuffer[Transition], ListBuffer[Transition])]()

      val transitionIterator = new Iterator[(Boolean, Transition)] {
        val aIterator = outgoingA.iterator
        val bIterator = outgoingB.iterator
        var fromA = true
        def hasNext(): Boolean = aIterator.hasNext || bIterator.hasNext
        def next(): (Boolean, Transition) = {
          if(aIterator.hasNext) (true, aIterator.next())
          else (false, bIterator.next())
        }
      }

      for((fromA, trans) <- transitionIterator) {
        // Edges are classified by the same actionString key as the alphabets.
        val action = actionString(Transition.getActionSym(trans))

        // Membership in the set alone decides the branch, whichever template the edge came from.
        if(nonSyncingA contains action) {
          val (location, _) = joinAndAddLocations(result, trans.target, stateB,
            trans.target.x, trans.target.y, () => toExplore += ( (trans.target, stateB) ) )
          val newTrans = Transition(trans, result, Some(startLoc), Some(location))
          result.transitions :+= newTrans
        }
        else if(nonSyncingB contains action) {
          val (location, _) = joinAndAddLocations(result, stateA, trans.target,
            trans.target.x, trans.target.y, () => toExplore += ( (stateA, trans.target) ) )
          val newTrans = Transition(trans, result, Some(startLoc), Some(location))
          result.transitions :+= newTrans
        }
        else {
          if(!(syncingActions contains action)) {
            throw new UnsupportedOperationException(("Internal error. Action %s supposed to synchronize." +
              "\n Alphabets: nonSA: %s nonSB %s sync %s").format(action, nonSyncingA.mkString(", "), nonSyncingB.mkString(", "), syncingActions.mkString(", ")))
          }
          require(syncingActions contains action)

          // Each syncing action gets a pair of buffers, with A's edges first and B's second.
          if(!syncingTransitions.contains(action))
            syncingTransitions += (action -> (new ListBuffer[Transition](), new ListBuffer[Transition]()))

          if(fromA)
            syncingTransitions(action)._1 += trans
          else
            syncingTransitions(action)._2 += trans
        }
      }

      val transitionsA = new HashSet[Transition]()
      transitionsA ++= outgoingA

      //Add them 2-by-2
      for( entry <- syncingTransitions) {
        val syncListA = entry._2._1
        val syncListB = entry._2._2
        // An action is joined only if both templates have an edge for it here; each pair from the
        // two lists forms one product edge.
        if(syncListA.size >= 1 && syncListB.size >= 1) {
          for{transA <- syncListA
              transB <- syncListB} {
            val (location, _) = joinAndAddLocations(result, transA.target, transB.target,
              transA.target.x, transB.target.y, () => toExplore += ( (transA.target, transB.target) ) )
            // switchToOutputs = false keeps A's synchronisation direction unchanged.
            val newTrans = joinTransitions(startLoc, location, result, transA, transB, switchToOutputs = false)
            result.transitions :+= newTrans
          }
        }
      }
    }
    result
  }

  def demonicCompletion(t: Template, chaosAccepting: Boolean): Template =
    // The template's own IO serves as the alphabet.
    demonicCompletion(t, Template.getIO(t), chaosAccepting)

  /**
   * Completes a template using the specified alphabet and IO specification. Symbols not in the alphabet
   * are ignored when building the completion.
   * @param t    The template to complete
   * @param alphabet Symbols with IO annotations.
   * @param chaosAccepting Whether the chaos location should be rejecting (false) or accepting (true)
   */
  def demonicCompletion(t: Template, alphabet: ListBuffer[(Channel, Option[String], Option[Int])],
                        chaosAccepting: Boolean): Template = {
    // Works on a clone renamed DemCompl_<name>; the chaos location's accepting flag is set from
    // chaosAccepting.
    val result = t.clone(t.getParentScope.get)
    result.name = "DemCompl_%s".format(t.name)
    val io = alphabet.foldLeft(new LinkedHashMap[String, (Channel, Option[String], Option[Int])]())((a, b) => {a += ( Transition.getActionName(b._1, b._2, b._3).toString -> b ); a})

    //1. Create chaos
    val chaos = Location("Chaos_" + t.name, result)
    chaos.accepting = Some(chaosAccepting)
    result.locations += (chaos.name -> chaos)

    //2. Add self-loops on chaos for each alphabet symbol
    for( (sym: Channel, dir: Option[String], index: Option[Int]) <- io.values ) {
      // Chaos gets a self-loop for every alphabet action, outputs as well as inputs.
      val loop = Transition(chaos, chaos, result)
      val expr = IdentifierExpression(sym)
      expr.syncDirection = dir
      expr.arrayAccess = if(index.isEmpty) None else Some(ConstantExpression("%s".format(index.get)))
      loop.synchronisation = Some(expr)
      result.transitions += loop
    }

    //3. For every state
    for((locName, location) <- result.locations) {
      //3.2. Find input symbols on which no edge is present and add those edges to chaos
      val transitionsOutgoingFromLocation = result.transitions.filter(p => p.source.name == location.name)

      val syncs = transitionsOutgoingFromLocation.foldLeft(new LinkedHashMap[String, ListBuffer[Transition]]()) ((a, b) => {
        if(b.synchronisation.isDefined) {
          // Only input edges are grouped; a missing direction defaults to "!" and so counts as an
          // output.
          if(Transition.getActionSym(b)._2.getOrElse("!") == "?") {
            val name = Transition.getAction(b).toString
            if (!a.contains(name)) a += (name -> new ListBuffer[Transition]())
            a(name) += b
          }
        }
        a
      }
      )
      // The missing keys include outputs, but only input actions get an edge to chaos; outputs
      // absent here stay absent.
      val missing = io.keySet -- syncs.keySet
      for(key <- missing) {
        val (chan: Channel, dir, idx) = io(key)
        if(dir.getOrElse("!") == "?") {
          val expr = IdentifierExpression(chan)
          expr.arrayAccess =
            if(idx.isEmpty) None
            else Some(ConstantExpression("%s".format(idx.get)))
          expr.syncDirection = dir

          val newTrans = Transition(location, chaos, result)
          newTrans.synchronisation = Some(expr)
          result.transitions += newTrans
        }
      }

      //3.3. handle syncs with the same symbol but different guards
      for( (syncSym, transList) <- syncs) {
        //Check if all trans with this symbol have a guard. If not, then these guards play no role
        //in determinism as we already have transitions bearing this symbol added
        if(transList.forall(p => p.guard.isDefined || p.target.invariant.isDefined)) {
          // Guarded inputs are handled as in negate, except that the fallback edge goes to chaos
          // and accepting flags are never flipped.
          val newTrans = Transition(location, chaos, result)

          val invariants = transList.map(t => if(t.target.invariant.isDefined)
            Some(getInvariantWithInlinedUpdates(t.assignment, t.target)) // Clone it so as to remain in the same scope
          else None)

          //AND the invariants with the guards
          val headExpression = getExprForTransition(transList.head, invariants.head)
          val conjGuard = optTail(transList zip invariants).foldLeft( headExpression )(
            (a, b) => BinOp("&&", a, getExprForTransition(b._1, b._2))
          )

          val (chan: Channel, dir, idx) = io(syncSym)
          val sExpr = IdentifierExpression(chan)
          sExpr.syncDirection = dir
          sExpr.arrayAccess = if(idx.isEmpty) None else Some(ConstantExpression("%s".format(idx.get)))
          newTrans.synchronisation = Some(sExpr)

          val guard = UnOpFront("not", conjGuard)
          newTrans.guard = Some( guard )
          //Only add transition if guard is not trivially false.
          if(Evaluator.tryEvalExpression(guard).getOrElse(1) != 0)
            // The edge is kept unless the negated guard evaluates to 0.
            result.transitions += newTrans
        }
      }
    }
    result
  }
}
