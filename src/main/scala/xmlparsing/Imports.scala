/*
 * Immutable value holding an ordered sequence of DataRecord entries, empty by default.
 */
package main.scala.xmlparsing


case class Imports(mixed: Seq[main.scala.scalaxb.DataRecord[Any]] = Nil)
