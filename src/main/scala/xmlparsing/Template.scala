/*
 * Record with a required Name, Location and Transition sequences, and optional Parameter,
 * Declaration and Init.
 */
package main.scala.xmlparsing


case class Template(name: Name,
  parameter: Option[Parameter] = None,
  declaration: Option[Declaration] = None,
  location: Seq[Location] = Nil,
  init: Option[Init] = None,
  transition: Seq[Transition] = Nil)
