/*
 * Record pairing a DataRecord sequence with a required kind string and optional strings.
 */
package main.scala.xmlparsing


case class Label(mixed: Seq[main.scala.scalaxb.DataRecord[Any]] = Nil,
  x: Option[String] = None,
  kind: String,
  y: Option[String] = None)
