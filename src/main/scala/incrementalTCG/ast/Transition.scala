package main.scala.incrementalTCG.ast

import main.scala.incrementalTCG.compiler.parser.UppaalParserHelper
import scala.collection.mutable.ListBuffer
import main.scala.incrementalTCG.ast.operation.Evaluator
import scala.xml.Comment

object Transition {
	private def parseLabels(t: Transition)(label: main.scala.xmlparsing.Label) = {
		val stringValue = label.mixed.foldLeft("")((f, r) => f + r.value.toString())

		label.kind match {
			case "guard" =>
				t.guard = UppaalParserHelper.parseExpression(stringValue, t)
			case "synchronisation" =>
				t.synchronisation = UppaalParserHelper.parseExpression(stringValue, t)
				t.synchronisation map { x => }
			case "assignment" =>
				t.assignment = UppaalParserHelper.parseAssignment(stringValue, t)
			case "select" =>
				// parse the select declarations
				UppaalParserHelper.parseGuardDeclarations(stringValue, t)
			case _ =>
		}
	}

	// constructor from the parsed xml transitions
	def apply(input: main.scala.xmlparsing.Transition, parent: Template): Transition = {
		val result = new Transition(input.x, input.color, input.y, input.id, parent)

		result.source = parent.locations(input.source.ref)
		result.target = parent.locations(input.target.ref)

		// parse the labels in the order given by labelMap
		input.label.sortWith((l1, l2) => Transition.labelMap.getOrElse(l1.kind, 10) < Transition.labelMap.getOrElse(l2.kind, 10)).map(parseLabels(result))
		result
	}

	private val labelMap = Map(
		"invariant" -> 0,
		"select" -> 1,
		"guard" -> 2,
		"synchronisation" -> 3,
		"assignment" -> 4,
		"comments" -> 10)

	// constructor only for the source and target
	def apply(from: Location, to: Location, parent: Template) = {
		val result = new Transition(parent = parent)
		result.source = from
		result.target = to
		result
	}

	// generate a copy of an existing transition
	def apply(toCopy: Transition, parent: Template, source: Option[Location], target: Option[Location]) = {
		val result = new Transition(toCopy.x, toCopy.color, toCopy.y, toCopy.id, parent = parent)
		result.symbols = toCopy.symbols.clone(result, Some(result.symbols))

		result.synchronisation = toCopy.synchronisation map { _.clone(result) }
		result.assignment = toCopy.assignment map { _.clone(result) }
		result.guard = toCopy.guard map { _.clone(result) }

		result.source = source getOrElse parent.locations(toCopy.source.name)
		result.target = target getOrElse parent.locations(toCopy.target.name)

		result
	}

	def getActionName(id: IdentifierExpression): (String, Option[String]) = {
		require(id.symbol.isInstanceOf[Channel])

		val sym = id.symbol.asInstanceOf[Channel]
		val index = if (id.arrayAccess.isDefined) {
			val indexValue = Evaluator.tryEvalExpression(id.arrayAccess.get)
			if (!indexValue.isDefined)
				throw new UnsupportedOperationException
			indexValue
		} else None

		getActionName(sym, id.syncDirection, index)
	}

	def getActionName(c: Channel, inout: Option[String], index: Option[Int]): (String, Option[String]) = {
		val name = c.name + (if (index.isDefined) "_%s".format(index.get) else "")
		(name, inout)
	}

	private def getAction[T](transition: Transition, op: (IdentifierExpression, Channel) => T): T = {
		val result = new ListBuffer[T]()
		transition.synchronisation.get.visit(new ExpressionVisitor {
			override def visit(id: IdentifierExpression) = {
				if (id.symbol.isInstanceOf[Channel]) {
					result += op(id, id.symbol.asInstanceOf[Channel])
				}
			}
		})
		require(result.size == 1)
		result.head
	}

	def getAction(transition: Transition): (String, Option[String]) = {
		getAction(transition, (id: IdentifierExpression, sym: Channel) => (getActionName(id)._1, id.syncDirection))
	}

	def getActionSym(transition: Transition): (Channel, Option[String], Option[Int]) = {
		getAction(transition, (id: IdentifierExpression, sym: Channel) => {
			val index = if (id.arrayAccess.isDefined) {
				val indexValue = Evaluator.tryEvalExpression(id.arrayAccess.get)
				if (!indexValue.isDefined)
					throw new UnsupportedOperationException
				indexValue
			} else None
			(sym, id.syncDirection, index)
		})
	}
}

class Transition(
	val x: Option[String] = None,
	val color: Option[String] = None,
	val y: Option[String] = None,
	val id: Option[String] = None,
	val parent: Template) extends Scope {
	override def getParentScope: Option[Scope] = Some(parent)
	override def getParameters: ParameterList = new ParameterList()
	override def getDefinitions: SymbolTable = symbols

	override def getName: Option[String] = id

	var symbols = new SymbolTable()
	var synchronisation: Option[Expression] = None
	var assignment: Option[Expression] = None
	var guard: Option[Expression] = None
	var source: Location = null
	var target: Location = null

	var comment: Option[String] = None

	override def toString() = "Transition: %s to %s".format(source.name, target.name)

	lazy val hashCode1: Int = {
		if (id.isDefined) {
			id.get.hashCode()
		} else {
			(
				(if (assignment.isDefined) assignment.get.toStringSimple else "") +
				(if (guard.isDefined) guard.get.toStringSimple else "") +
				(if (synchronisation.isDefined) synchronisation.get.toStringSimple else "") +
				target.locationName.toString() +
				source.locationName.toString() +
				(if (id.isEmpty) "" else id.get)
			).hashCode()
		}
	}

	override def hashCode(): Int = hashCode1

	override def equals(o: Any) = o match {
		case other: Transition => other.hashCode == this.hashCode
		case _ => false
	}

	// "x = 0 ; y = a - (b - c)" is written as "x = 0, y = (a) - ((b) - (c))": only the parentheses
	// around each assignment and its two sides go, those inside the sides are kept.
	private def assignmentString(e: Expression): String = e match {
		case b: BinOp if b.operator == ";" => assignmentString(b.left) + ", " + assignmentString(b.right)
		case b: BinOp => b.left.toString + " " + b.operator + " " + b.right.toString
		case _ => e.toString
	}

	def toXml =
			<transition>
				{ if (comment.isDefined) new Comment(comment.get) }
				<source ref={ source.name }/>
				<target ref={ target.name }/>
				{ // select
					if (symbols.getSymbols.size > 0) {
						<label kind="select">{ Label.getSelectString(symbols) }</label>
					}
				}
				{
					// guard
					if (guard.isDefined)
						<label kind="guard">{ guard.get.toString() }</label>
				}
				{
					// synchronisation
					if (synchronisation.isDefined)
						<label kind="synchronisation">{ synchronisation.get.toString() }</label>
				}
				{
					// assignment
					if (assignment.isDefined)
						<label kind="assignment">{ assignmentString(assignment.get) }</label>
				}
			</transition>

	def clone(parent: Template): Transition = {
		Transition(this, parent, None, None)
	}

	def clone(parent: Template, start: Location, stop: Location): Transition = {
		Transition(this, parent, Some(start), Some(stop))
	}
}
