package main.scala.incrementalTCG.ast

import java.io.{FileInputStream, InputStream, PrintWriter}
import javax.xml.parsers.SAXParserFactory

import main.scala.incrementalTCG.compiler.parser.UppaalParserHelper

import scala.collection.mutable
import scala.xml.{PrettyPrinter, XML}

/** A network of timed automata: the global scope, holding the global declarations and the templates */
class Nta extends Scope {
  private val declarations = new SymbolTable()
  /** in file order */
  val templates = new mutable.LinkedHashMap[String, Template]()
  /** the process list of the system line */
  var name: String = ""

  def getParentScope: Option[Scope] = None
  def getParameters: ParameterList = new ParameterList()
  def getDefinitions: SymbolTable = declarations
  def getName: Option[String] = None

  /** Globals are cloned first, then each template with the new Nta as its parent */
  override def clone(): Nta = {
    val result = new Nta()
    declarations.clone(result, Some(result.declarations))
    templates.values.foreach(t => result.templates += (t.name -> t.clone(result)))
    result.name = name
    result
  }

  def toXml =
    <nta>
      <declaration>{ declarations.toString }</declaration>
      { templates.values.map(_.toXml) }
      <system>system { name };</system>
    </nta>
}

object Nta {
  private def text(mixed: Seq[main.scala.scalaxb.DataRecord[Any]]) = mixed.map(_.value.toString).mkString

  def loadUppaalSystem(fileName: String): Nta = {
    val in = new FileInputStream(fileName)
    try loadUppaalSystem(in) finally in.close()
  }

  def loadUppaalSystem(in: InputStream): Nta = {
    // the DOCTYPE names a DTD on the web; it is not fetched
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val input = main.scala.xmlparsing.readNta(XML.withSAXParser(factory.newSAXParser()).load(in))

    val result = new Nta()
    input.declaration.foreach(d => UppaalParserHelper.parseDeclarations(text(d.mixed), result))
    for (t <- input.template) {
      val template = new Template(text(t.name.mixed), result)
      t.parameter.foreach(p => UppaalParserHelper.parseArgumentList(text(p.mixed), template))
      t.declaration.foreach(d => UppaalParserHelper.parseDeclarations(text(d.mixed), template))
      t.location.foreach(l => template.locations += (l.id -> Location(l, template)))
      template.init = t.init.flatMap(_.ref).orNull
      t.transition.foreach(tr => template.transitions += Transition(tr, template))
      result.templates += (template.name -> template)
    }
    result.name = """(?m)^\s*system\s+([^;]*);""".r.findFirstMatchIn(text(input.system.mixed)).get.group(1).trim
    result
  }

  /**
   * @param pretty whether the file is indented for reading; mass-produced files (mutants,
   *               determinization results) are written as they are
   */
  def saveUppaalSystem(nta: Nta, fileName: String, pretty: Boolean): Unit = {
    val out = new PrintWriter(fileName, "UTF-8")
    try out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
      (if (pretty) new PrettyPrinter(120, 2).format(nta.toXml) else nta.toXml.toString))
    finally out.close()
  }
}
