/*
 * Package object inheriting XMLProtocol, so its members are visible throughout this package.
 */
package main.scala.xmlparsing

object `package` extends XMLProtocol { }
