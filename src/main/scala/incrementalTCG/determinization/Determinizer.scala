package main.scala.incrementalTCG.determinization

import main.scala.incrementalTCG.ast._
import main.scala.incrementalTCG.ast.operation.Evaluator

import scala.collection.immutable.HashMap
import scala.collection.mutable

/**
 * Bounded unfolding, silent-transition removal and determinization of the first template of a
 * system. A run of the old automaton keeps, for each clock, the time stamp of its last reset and
 * the difference constraints between its time stamps: T0 is the start, Tk the time of the k-th
 * visible step and ek_m the time of the m-th silent step after it. A silent step's time stamp is
 * projected away once no clock holds it, so a run never needs a clock that a silent step reset.
 * In the output, clock zj is reset by the j-th visible step, so at the time of a step, zj holds
 * the time since Tj, and every constraint of the runs reads as a guard over the zj.
 */
class Determinizer {
  import Determinizer._

  /** Unfolds the first template into a tree of depth N (visible steps). */
  def unfoldToTree(nta: Nta, depth: Int): Nta = unfold(nta, depth, false)

  /** Unfolds into a tree whose every transition resets a clock of its own, the guards and
    * invariants being rewritten over these clocks. */
  def renameClocks(nta: Nta, depth: Int): Nta = unfold(nta, depth, true)

  def unfoldAutomata(nta: Nta, depth: Int): Nta = renameClocks(unfoldToTree(nta, depth), depth)

  /** Removes the transitions that can never be taken, and the locations no longer reachable. */
  def removeUnsatTrans(nta: Nta): Nta = {
    val res = nta.clone()
    val t = res.templates.head._2
    def inv(l: Location) = l.invariant.toList.flatMap(atoms)
    t.transitions.toList.foreach(tr => {
      val reset = resets(tr)
      val target = inv(tr.target).map(a => (if (reset(a._1)) "" else a._1, if (reset(a._2)) "" else a._2, a._3))
      if (!sat(inv(tr.source) ::: tr.guard.toList.flatMap(atoms) ::: target)) t.transitions -= tr
    })
    var reach = Set(t.locations(t.init))
    var front = reach
    while (front.nonEmpty) {
      front = t.transitions.filter(tr => front(tr.source)).map(_.target).toSet -- reach
      reach ++= front
    }
    t.locations.retain((_, l) => reach(l))
    t.transitions.filter(tr => !reach(tr.source)).foreach(t.transitions -= _)
    res
  }

  /** Classic determinization: unfolds, then splits the guards of each action into disjoint conjunctions. */
  def determinizeClassicImproved(nta: Nta, depth: Int): Nta = determinize(unfoldAutomata(nta, depth), depth, false, false, false)

  /** Disjunctive determinization: unfolds, then one transition per action and target, its guard a disjunction. */
  def determinizeSubsetconstr(nta: Nta, depth: Int): Nta = determinize(unfoldAutomata(nta, depth), depth, true, false, false)

  /** Determinizes depth by depth, merging the states of a depth that hold the same runs. */
  def determinizeIncrementallyMerge(nta: Nta, depth: Int): Nta = determinize(nta, depth, false, true, false)
}

object Determinizer {
  /** (c, strict): a bound "< c" or "<= c" */
  type Bound = (Int, Boolean)
  /** (x, y) -> b: the constraint x - y b */
  type Dbm = Map[(String, String), Bound]
  /** (a, b, c): the clock constraint a - b c, "" standing for 0 */
  type Atom = (String, String, Bound)

  /** a run of the old automaton: its location, the time stamp of each clock's reset, its constraints, the time stamp of its last step */
  case class Run(loc: Location, clk: Map[String, String], dbm: Dbm, last: String)

  private val le: Bound = (0, false)
  private def tighter(a: Bound, b: Bound) = a._1 < b._1 || (a._1 == b._1 && a._2 && !b._2)
  private def plus(a: Bound, b: Bound): Bound = (a._1 + b._1, a._2 || b._2)
  private def put(d: Dbm, x: String, y: String, b: Bound): Dbm = if (d.get((x, y)).forall(tighter(b, _))) d + ((x, y) -> b) else d

  /** The tightest constraints (all shortest paths), None if they contradict each other. */
  def close(d: Dbm): Option[Dbm] = {
    val vs = d.keys.flatMap(k => List(k._1, k._2)).toList.distinct
    val m = mutable.Map(d.toSeq: _*)
    for (k <- vs; i <- vs; a <- m.get((i, k)); j <- vs; b <- m.get((k, j)))
      if (m.get((i, j)).forall(tighter(plus(a, b), _))) m((i, j)) = plus(a, b)
    if (vs.exists(v => m.get((v, v)).exists(tighter(_, le)))) None else Some(m.toMap.filter(e => e._1._1 != e._1._2))
  }

  /** Clock constraints over clock names are satisfiable, clocks being non-negative. */
  def sat(as: List[Atom]): Boolean =
    close(as.flatMap(a => List(a._1, a._2)).filter(_ != "").foldLeft(as.foldLeft(Map(): Dbm)((d, a) => put(d, a._1, a._2, a._3)))((d, c) => put(d, "", c, le))).isDefined

  /** a - b + c as clock coefficients and a constant */
  private def lin(e: Expression): (Map[String, Int], Int) = e match {
    case b: BinOp if b.operator == "+" || b.operator == "-" =>
      val (l, r, s) = (lin(b.left), lin(b.right), if (b.operator == "+") 1 else -1)
      ((l._1.keySet ++ r._1.keySet).map(k => k -> (l._1.getOrElse(k, 0) + s * r._1.getOrElse(k, 0))).filter(_._2 != 0).toMap, l._2 + s * r._2)
    case u: UnOpFront if u.operator == "-" => val (m, c) = lin(u.child); (m.map(k => k._1 -> -k._2), -c)
    case c: ConstantExpression if c.value.matches("-?\\d+") => (Map(), c.value.toInt)
    // ETransRemover writes clocks as constants holding their names
    case c: ConstantExpression => (Map(c.value -> 1), 0)
    case i: IdentifierExpression => Evaluator.tryEvalExpression(i).map(v => (Map[String, Int](), v)).getOrElse((Map(i.symbol.name -> 1), 0))
    case _ => throw new UnsupportedOperationException("Not a clock term: " + e)
  }

  /** The conjuncts of a guard or invariant as clock constraints. */
  def atoms(e: Expression): List[Atom] = e match {
    case b: BinOp if Set("and", "&&", "&")(b.operator) => atoms(b.left) ::: atoms(b.right)
    case b: BinOp if Set("<", "<=", ">", ">=", "==")(b.operator) =>
      val (m, c) = lin(BinOp("-", b.left, b.right))
      val p = m.collect { case (k, 1) => k }.headOption.getOrElse("")
      val q = m.collect { case (k, -1) => k }.headOption.getOrElse("")
      if (m.size != List(p, q).count(_ != "")) throw new UnsupportedOperationException("Not a clock constraint: " + e)
      // p - q + c op 0
      b.operator match {
        case "<" => List((p, q, (-c, true)))
        case "<=" => List((p, q, (-c, false)))
        case ">" => List((q, p, (c, true)))
        case ">=" => List((q, p, (c, false)))
        case _ => List((p, q, (-c, false)), (q, p, (c, false)))
      }
    case _ if e.toString == "true" || e.toString == "" => Nil
    case _ if e.toString == "false" => List(("", "", (-1, false)))
    case _ => throw new UnsupportedOperationException("Not a conjunction of clock constraints: " + e)
  }

  private def neg(a: Atom): Atom = (a._2, a._1, (-a._3._1, !a._3._2))

  def isEps(t: Transition) = t.synchronisation.forall(_.giveIdent(Nil).contains("epsilon"))

  def resets(t: Transition): Set[String] = t.assignment.toList.flatMap(_.giveIdent(Nil)).toSet

  def clocksOf(t: Template): List[Variable] = t.getSymbols(classOf[Variable]).filter(_.aType.isInstanceOf[ClockType]).toList

  /** a prefix no clock of t starts with */
  private def prefix(t: Template) = Iterator.iterate("z")(_ + "z").find(p => !clocksOf(t).exists(_.name.startsWith(p))).get

  private def clock(t: Template, name: String): Variable = t.resolve(name) match {
    case Some(v: Variable) => v
    case _ => val v = Variable(Some(t), name, new ClockType, "", None); t.addDefinition(v); v
  }

  private def location(t: Template, id: String): Location = {
    val l = new Location(Some(id), None, None, None, None, None, id, t)
    t.locations += (id -> l)
    l
  }

  private def transition(t: Template, id: String, from: Location, to: Location, sync: Option[Expression], guard: Option[Expression], reset: Option[Expression]) = {
    val tr = new Transition(None, None, None, Some(id), t)
    tr.source = from; tr.target = to; tr.synchronisation = sync; tr.guard = guard; tr.assignment = reset
    t.transitions += tr
    tr
  }

  /**
   * Unfolds the first template into a tree: N visible steps, and at most as many silent steps in a
   * row as it has locations. With rename, the transition after v visible and s silent steps resets
   * the clock prefix+v_s alone, and the guards and invariants read the clocks under their new names.
   */
  private def unfold(nta: Nta, n: Int, rename: Boolean): Nta = {
    val res = nta.clone()
    val t = res.templates.head._2
    val (trans, init, bound, clocks, p) = (t.transitions.toList, t.locations(t.init), t.locations.size, clocksOf(t), prefix(t))
    t.locations.clear(); t.transitions.clear()
    var count = 0
    def copy(l: Location, m: HashMap[Variable, Variable]) = {
      count += 1
      val c = location(t, "id" + count)
      c.invariant = l.invariant.map(m.foldLeft(_)((e, r) => e.substitute((r._1.name, r._2.name))))
      c
    }
    def grow(s: newState, silent: Int): Unit =
      for (tr <- trans if tr.source == s.oldStates_.head._1; eps = isEps(tr) if (if (eps) silent < bound else s.depth_ < n)) {
        val (v, si) = if (eps) (s.depth_, silent + 1) else (s.depth_ + 1, 0)
        val m = s.oldStates_.head._2
        val z = if (rename) Some(clock(t, p + v + "_" + si)) else None
        val m2: HashMap[Variable, Variable] = m ++ z.toList.flatMap(z => clocks.filter(c => resets(tr)(c.name)).map(_ -> z))
        val target = copy(tr.target, m2)
        transition(t, "tr" + count, s.loc_, target, tr.synchronisation, tr.guard.map(m.foldLeft(_)((e, r) => e.substitute((r._1.name, r._2.name)))),
          if (rename) z.map(z => BinOp("=", IdentifierExpression(z), ConstantExpression("0"))) else tr.assignment)
        grow(new newState(v, List((tr.target, m2)), target), si)
      }
    val m0 = if (rename) HashMap(clocks.map(_ -> clock(t, p + "0_0")): _*) else HashMap[Variable, Variable]()
    val root = copy(init, m0)
    t.init = root.name
    grow(new newState(0, List((init, m0)), root), 0)
    res
  }

  /** The run after taking tr at time stamp now, if its constraints still hold. */
  private def step(r: Run, tr: Transition, now: String): Option[Run] = {
    val clk = r.clk ++ resets(tr).filter(r.clk.contains).map(_ -> now)
    close(constrain(clk, tr.target, now, constrain(r.clk, r.loc, now, put(r.dbm, r.last, now, le), tr.guard)))
      .map(d => Run(tr.target, clk, d.filter(e => List(e._1._1, e._1._2).forall(x => x.startsWith("T") || x == now || clk.values.exists(_ == x))), now))
  }

  /** adds the invariant of l and the guard, read at time stamp now, to d */
  private def constrain(clk: Map[String, String], l: Location, now: String, d: Dbm, guard: Option[Expression] = None): Dbm = {
    def at(x: String) = if (x == "") now else clk(x)
    (l.invariant.toList ::: guard.toList).flatMap(atoms).foldLeft(d)((d, a) => put(d, at(a._2), at(a._1), a._3))
  }

  /** r and the runs after up to bound silent steps from it */
  private def silent(r: Run, k: Int, bound: Int, trans: List[Transition], m: Int = 0): List[Run] = r :: (if (m >= bound) Nil else
    trans.filter(t => t.source == r.loc && isEps(t)).flatMap(t => step(r, t, "e%s_%s".format(k, m)).toList.flatMap(silent(_, k, bound, trans, m + 1))))

  /**
   * The constraints of d over T0..Tk and now that r (after Tk) does not already imply, as clock
   * constraints over z0..zk at time now.
   */
  private def delta(r: Run, k: Int, d: Dbm, now: String, z: Int => String): List[Atom] = {
    val base = close(put(r.dbm, "T" + k, now, le)).get
    def name(x: String) = if (x == now) "" else z(x.tail.toInt)
    d.toList.filter(e => List(e._1._1, e._1._2).forall(x => x.startsWith("T") || x == now) && base.get(e._1).forall(tighter(e._2, _)))
      .map(e => (name(e._1._2), name(e._1._1), e._2))
  }

  private def allOf(as: List[Atom], z: String => Expression): Option[Expression] = as.flatMap(a => {
    val ((x, y, (c, s)), op) = ((a, if (a._3._2) "<" else "<="))
    if (x == "" && (c > 0 || (c == 0 && !s))) None
    else if (x == "") Some(BinOp(if (s) ">" else ">=", z(y), ConstantExpression((-c).toString)))
    else if (y == "") Some(BinOp(op, z(x), ConstantExpression(c.toString)))
    else if (c >= 0) Some(BinOp(op, BinOp("-", z(x), z(y)), ConstantExpression(c.toString)))
    else Some(BinOp(if (s) ">" else ">=", BinOp("-", z(y), z(x)), ConstantExpression((-c).toString)))
  }).reduceOption[Expression](BinOp("and", _, _))

  private def anyOf(es: List[Option[Expression]]): Option[Expression] =
    if (es.exists(_.isEmpty)) None else es.flatten.distinct.reduceOption[Expression](BinOp("or", _, _))

  /**
   * The subset construction, on the fly, over the runs of the first template up to N visible
   * steps. The guards of an action's steps split the time into disjoint conjunctions; each state
   * goes to the state of the runs whose guard holds there, by one transition for each conjunction,
   * or one for all of them (disj). The invariant of a state is the disjunction of the delays its
   * runs allow. With merge, states of one depth holding the same runs share their location; with
   * finals, a state holding a run in an accepting location is accepting and explored first.
   */
  private[determinization] def determinize(nta: Nta, n: Int, disj: Boolean, merge: Boolean, finals: Boolean): Nta = {
    val res = nta.clone()
    val t = res.templates.head._2
    val (trans, init, bound, clocks, p) = (t.transitions.toList, t.locations(t.init), t.locations.size, clocksOf(t).map(_.name), prefix(t))
    t.locations.clear(); t.transitions.clear()
    val z = (0 to n).map(j => clock(t, p + j))
    def zid(x: String) = if (x == "") ConstantExpression("0") else IdentifierExpression(clock(t, x))
    val queue = mutable.PriorityQueue[DetState]()(Ordering.by[DetState, Int](_._12))
    val seen = mutable.Map[(Int, Set[Run]), Location]()
    var count = 0
    def state(runs: List[Run], k: Int, guard: Option[Expression]): Location = seen.getOrElse((k, runs.toSet), {
      count += 1
      val l = location(t, "id" + count)
      l.invariant = anyOf(runs.flatMap(r => silent(r, k, bound, trans).flatMap(s =>
        close(constrain(s.clk, s.loc, "now", put(s.dbm, s.last, "now", le))).map(d =>
          allOf(delta(r, k, d, "now", z(_).name).filter(_._1 != ""), zid)))))
      if (finals) l.accepting = Some(runs.exists(_.loc.accepting.getOrElse(false)))
      if (merge) seen((k, runs.toSet)) = l
      val keys = runs.indices.map("r" + _)
      queue += new DetState(l, keys.zip(runs.map(_.loc)).toList, k, 0,
        HashMap(keys.zip(runs).flatMap { case (i, r) => (i -> r.last) :: r.clk.toList.map(c => (i + "." + c._1) -> c._2) }: _*),
        keys.zip(runs).toList.flatMap { case (i, r) => r.dbm.toList.map(e => (e._1._1,
          BinOp(if (e._2._2) "<" else "<=", BinOp("-", LiteralExpression(e._1._1), LiteralExpression(e._1._2)), ConstantExpression(e._2._1.toString)), i + ":" + e._1._2)) },
        l.invariant, Nil, guard, if (finals) (if (l.accepting.get) "acc" else "nacc") else "", None,
        if (l.accepting.getOrElse(false)) 1 else 0)
      l
    })
    state(close(constrain(clocks.map(_ -> "T0").toMap, init, "T0", Map())).map(d => Run(init, clocks.map(_ -> "T0").toMap, d, "T0")).toList, 0, None)
    t.init = "id1"
    while (queue.nonEmpty) {
      val s = queue.dequeue()
      val k = s._3
      // the runs back from the state record
      val runs = s._2.map { case (i, l) => Run(l, clocks.map(c => c -> s._5(i + "." + c)).toMap,
        s._6.filter(_._3.startsWith(i + ":")).map(e => (e._1, e._3.drop(i.length + 1)) -> {
          val b = e._2.asInstanceOf[BinOp]; (b.right.toString.toInt, b.operator == "<") }).toMap, s._5(i)) }
      if (k < n) {
        val now = "T" + (k + 1)
        // the steps: a run, silent steps, a visible transition
        val steps = for (r <- runs; q <- silent(r, k, bound, trans); tr <- trans if tr.source == q.loc && !isEps(tr); x <- step(q, tr, now))
          yield (tr.synchronisation.get.toString, tr.synchronisation, delta(r, k, x.dbm, now, z(_).name), x)
        val order = (1 to k + 1).toList.map(j => (z(j).name, z(j - 1).name, le))
        for ((_, acts) <- steps.groupBy(_._1).toList.sortBy(_._1)) {
          val parts = acts.foldLeft(List((List[Atom](), List[Run]()))) { case (ps, (_, _, g, x)) =>
            ps.flatMap { case (c, rs) => (g ::: c, x :: rs) :: g.indices.toList.map(i => (neg(g(i)) :: g.take(i) ::: c, rs)) }
              .filter(q => sat(q._1 ::: order))
          }
          for ((rs, ps) <- parts.filter(_._2.nonEmpty).groupBy(_._2.distinct.reverse).toList) {
            val guards = ps.map(q => allOf(q._1, zid))
            val target = state(rs, k + 1, anyOf(guards))
            for (g <- if (disj) List(anyOf(guards)) else guards) {
              count += 1
              transition(t, "tr" + count, s._1, target, acts.head._2, g, Some(BinOp("=", IdentifierExpression(z(k + 1)), ConstantExpression("0"))))
            }
          }
        }
      }
    }
    res
  }
}
