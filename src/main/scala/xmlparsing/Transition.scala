/*
 * Record linking a required Source to a required Target, with Label and Nail sequences and
 * optional strings.
 */
package main.scala.xmlparsing


case class Transition(source: Source,
  target: Target,
  label: Seq[Label] = Nil,
  nail: Seq[Nail] = Nil,
  x: Option[String] = None,
  color: Option[String] = None,
  y: Option[String] = None,
  id: Option[String] = None)
