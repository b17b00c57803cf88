/*
 * Record pairing a DataRecord sequence, empty by default, with optional x and y strings.
 */
package main.scala.xmlparsing


case class Parameter(mixed: Seq[main.scala.scalaxb.DataRecord[Any]] = Nil,
  x: Option[String] = None,
  y: Option[String] = None)
