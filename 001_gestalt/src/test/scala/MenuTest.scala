/*
 * Checks the command-line menu helpers by capturing what they print: the menu program's three
 * tables, TableLayout's text with no border or header, and SimpleMenu prompting again on bad
 * input.
 */
import java.io.{ByteArrayOutputStream, StringReader}

import org.junit.Assert._
import org.junit.Test

class MenuTest {

  /**
   * Console.withOut swaps Console.out only while block runs, and the captured bytes are decoded as
   * UTF-8.
   */
  private def captured(block: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(block)
    out.toString("UTF-8")
  }

  @Test def menuPrintsItsThreeTablesAndDone(): Unit = {
    val out = captured { menu.main(Array()) }
    assertTrue(out.contains("|  GET   |  /{org}/providers                    |  Get all providers in the Org.          |"))
    assertTrue(out.contains(" GET /{org}/providers                   Get all providers in the Org.         "))
    assertTrue(out.contains("|    Verb    |    URI                                   |    Description                              |"))
    val lines = out.split("\n")
    // The two border widths belong to different layouts, and each one must appear on exactly three
    // lines.
    assertEquals(3, lines.count(_.startsWith("+--------+")))
    assertEquals(3, lines.count(_.startsWith("+------------+")))
    assertTrue(out.trim.endsWith("DONE."))
  }

  @Test def tableLayoutWithoutHeaderOrBorderHasNoSeparators(): Unit = {
    val text = new TableLayout(Seq(Seq("a", "bb"), Seq("ccc", "d")), pad = 0, border = false, header = false).format()
    // Cells are left-justified to their column width and joined by single spaces, with one space
    // at each end: "a" in a width-3 column becomes " a   ".
    assertEquals(" a   bb \n ccc d  ", text)
    assertEquals("", new TableLayout(Seq()).format())
  }

  @Test def simpleMenuAsksAgainUntilTheNumberIsInRange(): Unit = {
    val m = new menu.SimpleMenu(Map("a" -> "first", "b" -> "second"))
    var chosen = ""
    val out = captured {
      m.render()
      // "x" is not a number and 7 is out of range, so two prompts print before 2 picks the second
      // entry.
      Console.withIn(new StringReader("x\n7\n2\n")) { chosen = m.choose() }
    }
    assertEquals(Map("a" -> "first", "b" -> "second").keys.toList(1), chosen)
    assertTrue(out.contains("2.) second") || out.contains("2.) first"))
    assertEquals(2, "Please choose a number between 1 and 2".r.findAllIn(out).size)
  }
}
