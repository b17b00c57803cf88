/*
 * Aggregate record holding optional Imports, Declaration and Instantiation, a Template sequence,
 * and a required System1.
 */
package main.scala.xmlparsing


case class Nta(imports: Option[Imports] = None,
  declaration: Option[Declaration] = None,
  template: Seq[Template] = Nil,
  instantiation: Option[Instantiation] = None,
  system: System1)
