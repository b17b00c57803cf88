/*
 * Record with a required id string, plus an optional Name, a Label sequence and optional string
 * attributes, all defaulting to empty.
 */
package main.scala.xmlparsing


case class Location(name: Option[Name] = None,
  label: Seq[Label] = Nil,
  urgent: Option[String] = None,
  committed: Option[String] = None,
  x: Option[String] = None,
  color: Option[String] = None,
  y: Option[String] = None,
  id: String)
