/*
 * Wraps one string reference in an immutable value with equality by content.
 */
package main.scala.xmlparsing

case class Source(ref: String)
