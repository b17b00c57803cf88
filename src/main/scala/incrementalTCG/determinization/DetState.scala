package main.scala.incrementalTCG.determinization

import main.scala.incrementalTCG.ast._

import scala.collection.immutable.HashMap
/**
  * A state of the product built during determinization.
  * The states of the different specifications are stored in [statesInOld]. The structure of this class is:
  * - loc: The location of the resulting product of determinization.
  * - statesInOld: Shows which location each Transition Specification is in.
  * - depth: The depth of the currently explored tree ("length of trace so far").
  * - numOfSilent: number of consecutive silent actions we did so far
  * - chi: A map showing the symbolic values of the loc, coming from the different TS.
  * - theta: The constraints of the state.
  * - omega: store the invariant of the state
  * - thetaFuture: store the invariant of the future of the state
  * - takenGuard: the guard that was used to arrive in the state
  * - naccAccString: acceptance marker of the state
  * - linkedTrans: the transition linked to this state
  * - priority: The priority of the current state for Priority Queue ordering (scheduling the exploration)
  */
class DetState(loc: Location,
               statesInOld: List[(String, Location)],
               depth: Int,
               numOfSilent: Int,
               chi: HashMap[String, String],
               theta: List[(String, Expression, String)],
               omega: Option[Expression],
               thetaFuture: List[(String, List[(Expression, String)])],
               takenGuard: Option[Expression],
               naccAccString: String,
               linkedTrans: Option[Transition],
               currentPrio: Int){

  /**
   * Mutable and left out of hashCode1, so changing it never alters equality or a stored state's
   * hash bucket.
   */
  var priority: Int = currentPrio

  def _1 = loc
  def _2 = statesInOld
  def _3 = depth
  def _4 = numOfSilent
  def _5 = chi
  def _6 = theta
  def _7 = omega
  def _8 = thetaFuture
  def _9 = takenGuard
  def _10 = naccAccString
  def _11 = linkedTrans
  def _12 = priority

  override def equals(obj: scala.Any) = obj match {
    case o: DetState => (loc, statesInOld.sortBy(_._1), chi, theta.sortBy(_._1), omega, thetaFuture.sortBy(_._1), takenGuard, naccAccString) ==
      (o._1, o._2.sortBy(_._1), o._5, o._6.sortBy(_._1), o._7, o._8.sortBy(_._1), o._9, o._10)
    case _ => false
  }

  /**
   * Equality compares the fields this hash is built from, so depth, numOfSilent, linkedTrans and
   * priority never tell two states apart.
   */
  override def hashCode(): Int = hashCode1

  /**
   * Coarser key from old locations, depth and acceptance marker only; sorting by name makes list
   * order irrelevant.
   */
  lazy val simpleHash: Int = s"${statesInOld.sortBy(_._1).hashCode()}x${depth}x${naccAccString}".hashCode()
  /**
   * Lists are sorted by name first, so the same states given in another order hash alike.
   */
  lazy val hashCode1: Int = s"${loc.hashCode()}x${statesInOld.sortBy(_._1).hashCode()}x${chi.hashCode()}${theta.sortBy(f => f._1).hashCode()}x${omega.hashCode()}x${thetaFuture.sortBy(_._1).hashCode()}x${takenGuard.hashCode()}x${naccAccString.hashCode}".hashCode()
  /**
   * Readable key; thetaFuture is flattened to (name, expression, target) triples and sorted, so
   * nesting order does not matter.
   */
  lazy val unhashCode: String = {

    // flatten thetaFuture into (name, expression, target) triples
    val futureTriples: List[(String, String, String)] = thetaFuture.foldLeft(List[(String,String,String)]()){
      case (all, one) => one._2.foldLeft(List[(String,String,String)]()){
        case (all1, o1) => (one._1, o1._1.toString, o1._2) :: all1
      } ::: all
    }
    s"${loc.name}" +
      s"${statesInOld.sortBy(_._1).foldLeft(""){case(all,one) => one._1 + one._2.name + all}}" +
      s"${chi.hashCode()}" +
      s"${theta.sortBy(f => (f._1, f._2.toString))}" +
      s"${omega.getOrElse("")}" +
      s"${futureTriples.sortBy(f => (f._1,f._2))}" +
      s"${takenGuard.getOrElse("")}" +
      s"${naccAccString}"
  }

}
