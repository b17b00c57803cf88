/*
 * Builds this package's case classes for an UPPAAL nta element by walking its children: readNta
 * reads the declaration, every template and the system, each template reads its locations, init
 * and transitions, and locations and transitions read their labels. Element text is stored as one
 * DataRecord per child node through mixed. Optional children become Option or Seq. A missing
 * required child (system, template name, source, target) throws from head, and a missing required
 * attribute throws from get.
 */
package main.scala.xmlparsing

import scala.xml.Node
import main.scala.scalaxb.DataRecord

/**
 * Reads an UPPAAL nta element into the case classes of this package.
 */
trait XMLProtocol {
  /**
   * Each child node, text nodes included, gives one record holding its full text, so an element
   * with only text yields a single record.
   */
  private def mixed(node: Node): Seq[DataRecord[Any]] = node.child.map(c => DataRecord(c.text))

  private def attr(node: Node, name: String): Option[String] = node.attribute(name).map(_.text)

  private def readLabel(node: Node) = Label(mixed(node), attr(node, "x"), attr(node, "kind").get, attr(node, "y"))

  private def readLocation(node: Node) = Location(
    (node \ "name").headOption.map(n => Name(mixed(n), attr(n, "x"), attr(n, "y"))),
    (node \ "label").map(readLabel),
    (node \ "urgent").headOption.map(_.text),
    (node \ "committed").headOption.map(_.text),
    attr(node, "x"), attr(node, "color"), attr(node, "y"), attr(node, "id").get)

  /**
   * The fourth field is always Nil here, because nail elements are not read.
   */
  private def readTransition(node: Node) = Transition(
    Source(attr((node \ "source").head, "ref").get),
    Target(attr((node \ "target").head, "ref").get),
    (node \ "label").map(readLabel),
    Nil,
    attr(node, "x"), attr(node, "color"), attr(node, "y"), attr(node, "id"))

  private def readTemplate(node: Node) = Template(
    Name(mixed((node \ "name").head)),
    (node \ "parameter").headOption.map(p => Parameter(mixed(p))),
    (node \ "declaration").headOption.map(d => Declaration(mixed(d))),
    (node \ "location").map(readLocation),
    (node \ "init").headOption.map(i => Init(attr(i, "ref"))),
    (node \ "transition").map(readTransition))

  /**
   * The system element is required, while the top-level declaration may be absent.
   */
  def readNta(node: Node): Nta = Nta(
    declaration = (node \ "declaration").headOption.map(d => Declaration(mixed(d))),
    template = (node \ "template").map(readTemplate),
    system = System1(mixed((node \ "system").head)))
}
