package main.scala.incrementalTCG.mutation

import main.scala.incrementalTCG.ast._
import Template.getInputs

import scala.collection.mutable
import scala.util.Random

/**
	* a class for mutation testing of UPPAAL timed automata
	* all mutants of the specification are created in their entirety
	*/
class Mutator(val spec: Nta) {
	val rand = new Random()

	/**
		* creation of state that swallows all inputs of the template by selfloops
		*
		* @param template the template that is supposed to receive the new sink state
		* @return the new sink state
		*/
	private def addMutationState(template: Template): Location = {
		val newState = Location("mutation", template)
		template.locations.put("mutation", newState)

		for (sym <- getInputs(template)) {
			// Symbols that are null or equal to "epsilon" get no self-loop.
			if (sym != null && sym != "epsilon") {
				val newTrans = Transition(newState, newState, template)
				// Inputs are received with a "?" suffix, so symbol "a" becomes "a?".
				newTrans.synchronisation = Some(LiteralExpression(s"$sym?"))
				template.transitions = template.transitions :+ newTrans
			}
		}

		newState
	}

	/**
		* redirects every transition, one per mutant, to a new sink state
		* @param templateName name of the modified automaton
		* @return mutant of spec with a transition leading to the sink state
		*/
	def mutantsSinkState(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var transitionNumber = spec.templates(templateName).transitions.size

			def hasNext: Boolean = transitionNumber > 0

			def next(): Nta = {
				// Each mutant starts from its own spec.clone(). The candidate is looked up in the
				// clone's template, not in spec.
				val result: Nta = spec.clone()
				val template = result.templates(templateName)

				// The counter starts at size, so decrementing before indexing yields the last
				// valid index first. Transitions are mutated from last to first, and an empty
				// template yields no mutants.
				transitionNumber -= 1
				val candidate = template.transitions(transitionNumber)
				// Every call adds a new "mutation" sink location to the cloned template. The put
				// under the fixed key replaces any location already stored under "mutation".
				candidate.target = addMutationState(template)

				result
			}
		}
	}

	/**
	  * creates mutant for every possible label-change for every transition
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with changed label
	  */
	def changeLabel(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var transitionNumber = spec.templates(templateName).transitions.size - 1
			// Only transitions whose synchronisation text ends with "!" contribute; those without
			// one are skipped. Prepending in foldLeft stores the labels in reverse transition order.
			private val outputs: List[Option[Expression]] = spec.templates(templateName).transitions.foldLeft(List.empty[Option[Expression]])((a: List[Option[Expression]], b) => if (b.synchronisation.exists(_.toString().endsWith("!"))) {
				b.synchronisation :: a
			} else {
				a
			})
			private var currentLabel = outputs.size - 1
			def hasNext: Boolean = transitionNumber >= 0 && currentLabel >= 0

			def next(): Nta = {
				val result: Nta = spec.clone()
				val template = result.templates(templateName)
				val candidate = template.transitions(transitionNumber)
				candidate.synchronisation = outputs(currentLabel)

				// Two-level countdown: labels run from last to first, then the transition index
				// drops and the labels restart. With 2 outputs, the pairs go (t,1), (t,0),
				// (t-1,1), ...
				if (currentLabel > 0) {
					currentLabel = currentLabel - 1
				} else {
					currentLabel = outputs.size - 1
					transitionNumber = transitionNumber - 1
				}
				result
			}
		}
	}

	/**
		* creates mutants for every possible target-change (for every transition)
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with changed target
	  */
	def changeTarget(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var mutants: List[Nta] = List.empty[Nta]
			private var transitionNumber = spec.templates(templateName).transitions.size -1

			private def scanTransitions(transNumber: Int, currentLocs: mutable.LinkedHashMap[String, Location]): List[Nta] = {
				if (transNumber < spec.templates(templateName).transitions.size) {
					if (currentLocs.head._1 == spec.templates(templateName).transitions(transNumber).target.name) {
						if (currentLocs.size > 1) {
							scanTransitions(transNumber, currentLocs.tail)
						} else scanTransitions(transNumber + 1, currentLocation)
					}
					else {
						var selfloop: Boolean = false
						val result: Nta = spec.clone()
						val template = result.templates(templateName)
						val candidate = template.transitions(transNumber)

						// A redirection that keeps the current target produces no mutant, since it
						// would equal the spec.
						if (currentLocs.head._1 == candidate.target.name) {
							selfloop = true
						}
						candidate.target = template.locations(currentLocs.head._1)

						if (!selfloop) {
							// The recursion first tries the next location for the same transition.
							// After the last location it moves to the first location of the next
							// transition. It is not tail-recursive, so stack depth grows with
							// transitions times locations.
							result :: (if (currentLocs.size > 1) scanTransitions(transNumber, currentLocs.tail) else scanTransitions(transNumber + 1, currentLocation))
						}
						else {
							if (currentLocs.size > 1) scanTransitions(transNumber, currentLocs.tail) else scanTransitions(transNumber + 1, currentLocation)
						}
					}
				}
				else {
					List()
				}
			}

			// These vals must be initialised before the scanTransitions call below, because
			// scanTransitions reads currentLocation. Moving that call above them would pass an
			// uninitialised (null) map.
			private val locations: mutable.LinkedHashMap[String, Location] = spec.templates(templateName).locations
			private var currentLocation: mutable.LinkedHashMap[String, Location] = locations
			// All mutants are built eagerly here, when the iterator is created. next() only hands
			// them out from the list.
			mutants = scanTransitions(0, currentLocation)
			private var mutnumber: Int = mutants.size
			// Prints the number of target mutants to standard output.
			println(mutnumber)

			def hasNext: Boolean = mutnumber > 0

			def next(): Nta = {
				val saver = mutants.head
				mutants = mutants.tail
				mutnumber = mutnumber - 1

				saver
			}
		}
	}

	/**
		* creates mutants for every possible source-change for every transition
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with changed source
	  */
	def changeSource(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var mutants: List[Nta] = List.empty[Nta]
			private var transitionNumber = spec.templates(templateName).transitions.size -1

			private def scanTransitions(transNumber: Int, currentLocs: mutable.LinkedHashMap[String, Location]): List[Nta] = {
				if (transNumber < spec.templates(templateName).transitions.size) {
					if (currentLocs.head._1 == spec.templates(templateName).transitions(transNumber).source.name) {
						if (currentLocs.size > 1) {
							scanTransitions(transNumber, currentLocs.tail)
						} else scanTransitions(transNumber + 1, currentLocation)
					}
					else {
						var selfloop: Boolean = false
						val result: Nta = spec.clone()
						val template = result.templates(templateName)
						val candidate = template.transitions(transNumber)

						// A move that keeps the current source produces no mutant, since it would
						// equal the spec.
						if (currentLocs.head._1 == candidate.source.name) {
							selfloop = true
						}
						candidate.source = template.locations(currentLocs.head._1)

						if (!selfloop) {
							result :: (if (currentLocs.size > 1) scanTransitions(transNumber, currentLocs.tail) else scanTransitions(transNumber + 1, currentLocation))
						}
						else {
							if (currentLocs.size > 1) scanTransitions(transNumber, currentLocs.tail) else scanTransitions(transNumber + 1, currentLocation)
						}
					}
				}
				else {
					List()
				}
			}

			private val locations: mutable.LinkedHashMap[String, Location] = spec.templates(templateName).locations
			private var currentLocation: mutable.LinkedHashMap[String, Location] = locations
			mutants = scanTransitions(0, currentLocation)
			private var mutnumber: Int = mutants.size
			// Prints the number of source mutants to standard output.
			println(mutnumber)

			def hasNext: Boolean = mutnumber > 0

			def next(): Nta = {
				val saver = mutants.head
				mutants = mutants.tail
				mutnumber = mutnumber - 1

				saver
			}
		}
	}

	/**
		* creates mutants for every possible reset-change for every clock for every transition
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with changed clock-reset
	  */
	def changeClockResets(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private val globVarList = spec.templates(templateName).getSymbols(classOf[Variable])
			// Keeps only the variables whose type is ClockType. The null placeholders from map are
			// dropped by the filter.
			private val clockList: Seq[Variable] = globVarList.map(f => if (f.aType.isInstanceOf[ClockType]) f else null).filter(f => f != null)
			private var transitionNumber = spec.templates(templateName).transitions.size - 1
			private var currentClock = clockList.size - 1

			def hasNext: Boolean = {
				transitionNumber >= 0 && currentClock >= 0
			}

			def next(): Nta = {
				val result: Nta = spec.clone()
				val template = result.templates(templateName)
				val trans = template.transitions(transitionNumber)

				if (trans.assignment.isDefined) {
					if (trans.assignment.get.giveIdent(List()).contains(clockList(currentClock).name)) {
						val list = trans.assignment.get.giveIdent(List()).distinct.foldLeft(List.empty[String])((all, one) => if (one != clockList(currentClock).name) {
							one :: all
						} else all)
						if (list.size > 1) {
							trans.assignment = Some(list.tail.foldLeft(BinOp("=", new ConstantExpression(list.head), new ConstantExpression("0")).asInstanceOf[Expression])((all, one) => new BinOp(";", new BinOp("=", new ConstantExpression(one), new ConstantExpression("0")), all)))
						}
						else {
							trans.assignment = list.headOption.map(h => BinOp("=", new ConstantExpression(h), new ConstantExpression("0")))
						}
					}
					else trans.assignment = Some(new BinOp(";", new BinOp("=", new IdentifierExpression(clockList(currentClock)), new ConstantExpression("0")), trans.assignment.get))
				}
				else trans.assignment = Some(new BinOp("=", new IdentifierExpression(clockList(currentClock)), new ConstantExpression("0")))

				// Same countdown as in changeLabel: clocks from last to first for each transition,
				// then the next lower transition.
				if (currentClock > 0) {
					currentClock -= 1
				} else {
					currentClock = clockList.size - 1
					transitionNumber -= 1
				}
				result
			}
		}
	}

	/**
		* replace every transition by selfloop on original source
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with transitions replaced by selfloops
	  */
	def mutantsSelfLoop(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var transitionNumber = spec.templates(templateName).transitions.size

			def hasNext: Boolean = transitionNumber > 0

			def next(): Nta = {
				val result: Nta = spec.clone()
				val template = result.templates(templateName)

				transitionNumber -= 1
				val candidate = template.transitions(transitionNumber)
				// The original target name must be read before the next line overwrites target.
				candidate.comment = Some(f"Transition changed to selfloop. Original target: ${candidate.target.name}%s ")
				candidate.target = candidate.source

				result
			}
		}
	}

	/**
	  * creates mutant for every bound-change of a guard by one
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with off-by-one-bound
	  */
	def mutantsOfByOne(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var mutants: List[Nta] = List.empty[Nta]

			private def scanTransitions(transNumber: Int): List[Nta] = {
				// Transitions without a guard are skipped. Recursion ends when the index reaches
				// the transition count.
				if (!(transNumber == spec.templates(templateName).transitions.size)) if (spec.templates(templateName).transitions(transNumber).guard.isDefined) {
					def scanGuard(transNumber: Int, e: Expression): List[Nta] = {
						e match {
							// Every constant in a guard gives two mutants, one raised and one
							// lowered by one. For example, "x < 5" yields "x < 6" and "x < 4".
							case c: ConstantExpression =>
								val result1: Nta = spec.clone()
								val template1 = result1.templates(templateName)
								val trans1 = template1.transitions(transNumber)
								trans1.guard = Some(offByOne(trans1.guard.get, c))

								val result2: Nta = spec.clone()
								val template2 = result2.templates(templateName)
								val trans2 = template2.transitions(transNumber)
								trans2.guard = Some(offByMinusOne(trans2.guard.get, c))

								result1 :: result2 :: List()
							case _: IdentifierExpression => List()
							case _: LiteralExpression => List()
							case u: UnOpFront => scanGuard(transNumber, u.child)
							case op: BinOp =>
								scanGuard(transNumber, op.left) ::: scanGuard(transNumber, op.right)
						}
					}

					scanGuard(transNumber, spec.templates(templateName).transitions(transNumber).guard.get) ::: scanTransitions(transNumber + 1)
				} else scanTransitions(transNumber + 1)
				else List()
			}

			mutants = scanTransitions(0)
			private var mutnumber: Int = mutants.size

			private def offByOne(exp: Expression, part: Expression): Expression = {
				exp match {
					case c: ConstantExpression =>
						if (part.equals(c)) {
							new ConstantExpression((c.value.toInt + 1).toString)
						}
						else c
					case i: IdentifierExpression => i
					case l: LiteralExpression => l
					case u: UnOpFront => UnOpFront(u.operator, offByOne(u.child, part))
					case op: BinOp => BinOp(op.operator, offByOne(op.left, part), offByOne(op.right, part))
				}
			}

			private def offByMinusOne(exp: Expression, part: Expression): Expression = {
				exp match {
					case c: ConstantExpression =>
						if (part.equals(c)) {
							new ConstantExpression((c.value.toInt - 1).toString)
						}
						else c
					case i: IdentifierExpression => i
					case l: LiteralExpression => l
					case u: UnOpFront => UnOpFront(u.operator, offByMinusOne(u.child, part))
					case op: BinOp => BinOp(op.operator, offByMinusOne(op.left, part), offByMinusOne(op.right, part))
				}
			}

			def hasNext: Boolean = mutnumber > 0

			def next(): Nta = {
				val saver = mutants.head
				mutants = mutants.tail
				mutnumber = mutnumber - 1
				saver
			}
		}
	}

	/**
	  * creates mutant for every possible change of the comparison-operator of a guard
	  * @param templateName name of the modified automaton
	  * @return mutant of spec with changed comparison-operator
	  */
	def changeGuard(templateName: String): Iterator[Nta] = {
		new Iterator[Nta]() {
			private var mutants: List[Nta] = List.empty[Nta]

			private def scanTransitions(transNumber: Int): List[Nta] = {
				if (!(transNumber == spec.templates(templateName).transitions.size)) if (spec.templates(templateName).transitions(transNumber).guard.isDefined) {

					def scanGuard(transNumber: Int, e: Expression): List[Nta] = {
						e match {
							case _: ConstantExpression => List()
							case _: IdentifierExpression => List()
							case _: LiteralExpression => List()
							case u: UnOpFront => scanGuard(transNumber, u.child)
							case op: BinOp =>
								//op.operator -> replace by all other operators
								if (!List("<", "<=", "==", ">=", ">").contains(op.operator)) {
									scanGuard(transNumber, op.left) ::: scanGuard(transNumber, op.right)
								}
								else {
									// These are the four operators other than the current one. For
									// example, "<=" yields "<", "==", ">=" and ">", so each
									// comparison gives four mutants.
									val l = List("<", "<=", "==", ">=", ">").foldLeft(List.empty[String])((all, one) => if (!one.equals(op.operator)) one :: all else all)
									def changeG(exp: Expression, part: Expression, one: String): Expression = {
										exp match {
											case c: ConstantExpression => c
											case i: IdentifierExpression => i
											case l: LiteralExpression => l
											case u: UnOpFront => UnOpFront(u.operator, changeG(u.child, part, one))
											case b: BinOp =>
												if (b.equals(part)) BinOp(one, b.left, b.right)
												else BinOp(b.operator, changeG(b.left, part, one), changeG(b.right, part, one))
										}
									}
									// Each alternative operator gets its own clone, so one
									// comparison change never carries over into another mutant.
									l.foldLeft(List.empty[Nta])((all, one) => {
										val result: Nta = spec.clone()
										val template = result.templates(templateName)
										val trans = template.transitions(transNumber)
										trans.guard = Some(changeG(trans.guard.get, op, one))
										result :: all
									})
								}
						}
					}

					scanGuard(transNumber, spec.templates(templateName).transitions(transNumber).guard.get) ::: scanTransitions(transNumber + 1)
				} else scanTransitions(transNumber + 1)
				else List()
			}

			mutants = scanTransitions(0)
			private var mutnumber: Int = mutants.size

			def hasNext: Boolean = {
				mutnumber > 0
			}

			def next(): Nta = {
				val saver = mutants.head
				mutants = mutants.tail
				mutnumber = mutnumber - 1
				saver
			}
		}
	}
}
