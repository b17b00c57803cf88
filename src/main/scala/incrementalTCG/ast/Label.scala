package main.scala.incrementalTCG.ast

/** Builds the select string ("name:type, ...") of the variables in a symbol table */
object Label {
  /**
   * Only Variable symbols are listed, e.g. "x:int, y:bool"; a table without variables gives "".
   */
  def getSelectString(syms:SymbolTable):String = {
    syms.getSymbols
      .filter((v) => v.isInstanceOf[Variable])
      .map((f) => { val v = f.asInstanceOf[Variable]; "%s:%s".format(v.name,v.aType.toString) })
      .mkString("", ", ", "")
  }
}
