/*
 * Prints a table of provider routes three ways: through TableFormatter with pad 2, through
 * TableLayout without border or header on the rows after the first, and through TableLayout with a
 * border and pad 4. Both table builders size each column to its widest cell plus pad, format each
 * row cell by cell, then join the rows with separator lines. SimpleMenu prints a numbered list of
 * a map's values and reads a valid number from standard input.
 */
import scala.io.StdIn
import scala.util.{Failure, Success, Try}

object menu extends App {
  
  val dat1 = Map(
    "123" -> "CalsaTix",
    "234" -> "Nasa",
    "456" -> "Mesosphere")
  
  class SimpleMenu[T](data: Map[T,String]) {
    def render(pad: Int = 1) = {
      
      val keys = data.keys.toSeq
      // Numbers follow the map's key order, so with pad 1 a line reads "1.) CalsaTix".
      val lines = keys.indices.iterator map { i => "%d.)%s%s".format(i + 1, (" " * pad), data(keys(i))) }
      lines foreach println
    }
    
    def choose(): T = {
      val ubound = data.size
      
      @annotation.tailrec
      def go(valid: Boolean, acc: Int): T = {
        
        val choice = Try { StdIn.readLine(s"Choose a number [1-${ubound}]: ").toInt } match {
          // Out-of-range numbers and input that fails toInt, including a null line at end of
          // input, become None.
          case Success(n) => if (n < 1 || n > ubound) None else Some(n)
          case Failure(_) => None
        }
        
        // A choice n maps to the n-th key in the same key order render used, so "2" returns the
        // key printed as 2.
        if (choice.isDefined) data.keys.toList(choice.get - 1)
        else {
          println(s"Please choose a number between 1 and $ubound")
          // The tail call loops until the input is valid; valid and acc do not change the result.
          go(false, acc + 1)
        }
      }
      
      go(false, 1)
    }
    
  }
  
  val providerRoutes = Seq(
      Seq("Verb", "URI", "Description"),
      Seq("GET", "/{org}/providers", "Get all providers in the Org."),
      Seq("GET", "/{org}/workspaces/{id}/providers", "Get all providers in the Workspace."),
      Seq("GET", "/{org}/environments/{id}/providers", "Get all providers in the Environment."))
      
  println()    
  println(TableFormatter.format(providerRoutes, 2))
  println()
  
  val plainLayout = new TableLayout(providerRoutes.drop(1), pad = 0, border = false, header = false)
  println(plainLayout.format())
  println()
  
  val borderedLayout = new TableLayout(providerRoutes, pad = 4, border = true)
  println(borderedLayout.format())
  println()
  
  println("DONE.")
}

class TableLayout(
    data: Iterable[Iterable[Any]], 
    pad: Int = 0, 
    border: Boolean = true, 
    header: Boolean = true) {
  
  def format() = {
    
    def cellSize(cell: Any) = cell.toString.size + pad
    
    if (data.isEmpty) ""
    else {
      val cellSizes = data map { row => row map { cell => cellSize(cell) } }
      // transpose needs every row to have the same number of cells. Otherwise it throws.
      val colSizes = cellSizes.transpose map { _.max }
      val rows = data map { formatRow(colSizes, pad) }
      
      formatRows(rowSeparator(colSizes, pad), rows)
    }
  }  
  
  def formatRow(colSizes: Iterable[Int], pad: Int)(row: Iterable[Any]) = {
    val cells = for ((item, size) <- row zip colSizes) yield {
      // The width already includes pad, so "GET" in a column of width 8 with pad 4 becomes 4
      // spaces plus "GET" padded to 8, which is 12 characters and matches the separator's 12
      // dashes.
      if (size == 0) "" else (" " * pad + "%-" + size + "s").format(item) 
    }
    if (border) cells mkString ("|", "|", "|") else cells mkString (" ", " ", " ")
  }
  
  def formatRows(rowSeparator: String, rows: Iterable[String]): String = {
    val table = if (header)
      // The first row is framed above and below by separators, and a final separator closes the
      // table; rows is never empty here because format returns "" first.
      rowSeparator :: rows.head :: rowSeparator :: rows.tail.toList ::: List(rowSeparator)
    else rows
    
    table mkString "\n"
  }
  
  private def rowSeparator(colSizes: Iterable[Int], pad: Int) = {
    if (border) colSizes map { size => "-" * (size + pad) } mkString("+", "+", "+") else ""
  }
}

object TableFormatter {
  
  def format(table: Iterable[Iterable[Any]], pad: Int = 0): String = {
    
    def cellSize(cell: Any) = cell.toString.size + pad
    
    if (table.isEmpty) ""
    else {
      val cellSizes = table map { row => row map { cell => cellSize(cell) } }
      val colSizes = cellSizes.transpose map { _.max }
      val rows = table map { formatRow(colSizes, pad) }
      
      formatRows(rowSeparator(colSizes, pad), rows)
    }
  }  
  
  def formatRow(colSizes: Iterable[Int], pad: Int)(row: Iterable[Any]) = {
    val cells = for ((item, size) <- row zip colSizes) yield {
      if (size == 0) "" else (" " * pad + "%-" + size + "s").format(item) 
    }
    // Unlike TableLayout, this always draws borders and always treats the first row as the header.
    cells mkString ("|", "|", "|")
  }
  
  def formatRows(rowSeparator: String, rows: Iterable[String]): String =
    (rowSeparator :: rows.head :: rowSeparator :: rows.tail.toList ::: List(rowSeparator)) mkString "\n"
    
  private def rowSeparator(colSizes: Iterable[Int], pad: Int) =
    colSizes map { size => "-" * (size + pad) } mkString("+", "+", "+")
}
