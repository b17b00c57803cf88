package main.scala.scalaxb

/**
 * One piece of an element's mixed content; the readers keep its text in value.
 */
case class DataRecord[+A](value: A)
