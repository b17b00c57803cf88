/*
 * Immutable record with a single optional ref string, None when not supplied.
 */
package main.scala.xmlparsing


case class Init(ref: Option[String] = None)
