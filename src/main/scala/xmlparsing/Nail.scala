/*
 * Record of two required strings, x and y, with no defaults.
 */
package main.scala.xmlparsing


case class Nail(x: String,
  y: String)
