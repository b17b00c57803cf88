/*
 * Immutable value wrapping a DataRecord sequence, empty by default; every Nta requires one.
 */
package main.scala.xmlparsing


case class System1(mixed: Seq[main.scala.scalaxb.DataRecord[Any]] = Nil)
