/*
 * Renders a Template as Graphviz DOT text, with one node per location and one edge per transition;
 * save writes that text to a file. Nodes are keyed by each location's name, and edges refer to
 * their source and target by that same name, so the two loops agree.
 */
package main.scala.incrementalTCG.ast.operation

import java.io.{File, PrintWriter}

import main.scala.incrementalTCG.ast.{Template, Transition}

object DotPrinter {
  private def transitionLabel(t: Transition): String = {
    val result = new StringBuilder
    val sync = if(t.synchronisation.isDefined) t.synchronisation.get.toString else ""
    val guard = if(t.guard.isDefined) t.guard.get.toString else ""
    val assignment = if(t.assignment.isDefined) t.assignment.get.toString else ""

    // A missing synchronisation, guard or assignment becomes an empty string, so a bare transition
    // is labelled " [] ".
    result.append("%s [%s] %s".format(sync, guard, assignment))

    result.toString()
  }

  def print(t: Template): String = {
    val result = new StringBuilder
    result.append("digraph %s {\n".format(t.name))

    // locations
    for((locName, loc) <- t.locations) {
      // Shows the location name if set, otherwise the internal name, with any invariant added in
      // brackets.
      var locLabel = loc.locationName.getOrElse(loc.name)
      if(loc.invariant.isDefined) locLabel += " [%s]".format(loc.invariant.get.toString)

      result.append("\t%s [label=\"%s\"];\n".format(loc.name, locLabel))
    }

    for(tr <- t.transitions) {
      // unique identifier of source and target!
      result.append("\t%s -> %s [label=\"%s\"];\n".format(tr.source.name, tr.target.name, transitionLabel(tr)))
    }

    result.append("}\n")

    result.toString()
  }

  def save(t: Template, fileName: String): Unit = {
    // A PrintWriter on a File replaces any existing file of that name.
    val writer = new PrintWriter(new File(fileName))
    writer.append(print(t))
    writer.close()
  }
}
