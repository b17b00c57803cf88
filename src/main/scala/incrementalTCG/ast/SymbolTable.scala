package main.scala.incrementalTCG.ast

import main.scala.incrementalTCG.main.TcgUtils
import scala.collection.mutable.HashMap

/**
 * Abstraction of the symbols table.
 */
class SymbolTable {
  
  /**
   * The table is a map from symbol names, assumed unique, to the actual symbol.
   */
  private var symbols: HashMap[String, Symbol] = new HashMap[String, Symbol]()
  
  // rank of a symbol's kind, used when sorting symbols
  private def declOrder(sym : Symbol) : Int = {
    sym.companion match {
      case NamedConstant => {
        1
      }
      case NamedType => {
        2
      }
      case Channel => {
        3
      }
      case Variable => {
        4
      }
      // Any other kind sorts after variables.
      case _ => {
        5
      }
    }
  }
  
  /**
   * Displays this symbols table.
   */
  override def toString () : String = {
    // sort symbols by (constants, types, channels, variables)
    val list = this.symbols.toIndexedSeq.sortWith((a, b) => declOrder(a._2) < declOrder(b._2))
    val result: StringBuilder = new StringBuilder()
    list.foreach(x => {result.append(x._2.toString); if (x._2.isInstanceOf[Variable]) result.append(";"); result.append (TcgUtils.newLine)})
    result.toString
  }

  /**
   * Symbols of equal rank keep the hash map's iteration order, not insertion order.
   */
  def getSymbols : IndexedSeq[Symbol] = this.symbols.toIndexedSeq.sortWith((a, b) => declOrder(a._2) < declOrder(b._2)).map(x => x._2)
  
  // copies this symbol table into another, if one is given, or otherwise in a new one
  def clone (scope: Scope, table : Option[SymbolTable]) : SymbolTable = {
    val result: SymbolTable = if (table.isDefined) table.get else new SymbolTable()
    // When a target table is given, its symbols with the same names are overwritten by the clones.
    this.getSymbols.map (a => result.add (a.clone(scope)))

    result
  }
  
  /**
   * Adds a symbol to this symbols table.
   */
  def add(aSymbol: Symbol) = {
    // A symbol whose name is already present replaces the earlier one.
    this.symbols += (aSymbol.name -> aSymbol)
  }
  
  /**
   * Retrieves a symbol.
   */
  def get(aName: String): Symbol = {
    // Throws NoSuchElementException for an unknown name, so callers should check isDefined first.
    this.symbols(aName)
  }
  
  /**
   * Checks whether a symbol for the name given is in this table.
   */
  def isDefined(aName: String): Boolean = {
    this.symbols.keySet.contains(aName)
  }
  
  /**
   * Combines the symbols of this table with those of other.
   * Result is computed in new table, rather than merging other into this.
   */
  def +(other: SymbolTable): SymbolTable = {
    val result = new SymbolTable()
    result.symbols ++= this.symbols
    // On a name clash the symbol from other replaces the one from this table; neither input table
    // is changed.
    result.symbols ++= other.symbols
    
    result
  }
  
  /**
   * Clear all symbols.
   */
  def clear {
    this.symbols.clear
  }
  
  /**
   * Returns the number of symbols in this table.
   */
  def size: Int = {
    this.symbols.size
  }
}
