/*
 * Tests TreeKernel by building an Organizer directly from three small trees and, outside naive
 * mode, starting it as an actor and polling until it terminates. Kernel files are parsed back into
 * a map keyed by kernel name, row and column, which makes exact polynomials easy to compare. Other
 * tests drive TreeKernel.main with arguments and capture what it prints. The last two tests check
 * polynomial arithmetic and evaluation, and that TParser shares reference nodes between isomorphic
 * subtrees.
 */
import org.junit.Test
import org.junit.Assert._
import java.io.{ByteArrayOutputStream, File, PrintWriter}
import java.nio.file.Files
import scala.actors.Actor
import scala.collection.mutable.Map
import scala.io.Source

class TreeKernelTest {
  val dir = Files.createTempDirectory("treekernel").toFile
  val trees = List("+1 : S(NP(a b) VP(c))", "+1 : S(NP(a) VP(c d))", "-1 : Q(w)")

  def write(name: String, lines: Seq[String]): String = {
    val f = new File(dir, name)
    val w = new PrintWriter(f)
    lines.foreach(w.println)
    w.close
    f.getPath
  }

  def read(name: String) = Source.fromFile(new File(dir, name)).getLines.toList

  def printed(body: => Unit): String = {
    val buf = new ByteArrayOutputStream
    Console.withOut(buf)(body)
    buf.toString
  }

  /** Joins Organizer, DivCompManager and CellCalculator as TreeKernel.main does, and waits for the end. */
  def run(out: String, naive: Boolean = false, log: Boolean = false, stat: Boolean = false) {
    import TreeKernel._
    val organizer = new Organizer(write("trees.txt", trees), new File(dir, out).getPath, 1, 2, eval, eval_db,
      List(sf), krnlName, List(sf), true, log, stat, false, true, naive)
    // `prepare` parses the trees and must succeed before the actor is started. In naive mode the
    // tests read the kernel file after `prepare` alone.
    assertTrue(organizer.prepare)
    if (!naive) {
      organizer.start()
      val end = System.currentTimeMillis + 60000
      // Polls every 50 ms for up to a minute, then asserts the actor has terminated.
      while (organizer.getState != Actor.State.Terminated && System.currentTimeMillis < end) Thread.sleep(50)
      assertEquals(Actor.State.Terminated, organizer.getState)
    }
  }

  /** (kernel name, row, column) -> polynomial, read from a .kernel file */
  def values(name: String): scala.collection.immutable.Map[(String, Int, Int), String] = {
    var kernel = ""
    read(name).flatMap { line =>
      // A header sets the current kernel to the name before its colon. Rows of the Labels section
      // are skipped.
      if (line.startsWith("*** ")) { kernel = line.drop(4).takeWhile(_ != ':'); Nil }
      else if (kernel == "Labels") Nil
      else {
        val cells = line.trim.split(" ")
        // In "0: 0:1.0x", the head "0:" loses its colon to give row 0, and each "j:v" cell gives
        // column j and value v.
        cells.tail.toList.map { c => val Array(j, v) = c.split(":"); (kernel, cells.head.init.toInt, j.toInt) -> v }
      }
    }.toMap
  }

  @Test def parallelModeWritesLabelsAndValues {
    run("par")
    val lines = read("par.kernel")
    assertEquals(List("*** Labels", "0:+1", "1:+1", "2:-1"), lines.take(4))
    assertTrue(lines.contains("*** count_sparse_forests: [0,0]x[1,1]"))
    val v = values("par.kernel")
    // (1+x)^n - 1 for n common nodes whose labels are all different
    assertEquals("1.0x^6+6.0x^5+15.0x^4+20.0x^3+15.0x^2+6.0x", v(("count_sparse_forests", 0, 0)))
    // Trees 0 and 1 share five such nodes, which gives (1+x)^5 − 1.
    assertEquals("1.0x^5+5.0x^4+10.0x^3+10.0x^2+5.0x", v(("count_sparse_forests", 0, 1)))
    assertEquals("0.0", v(("count_sparse_forests", 0, 2)))
    // Q(w) has two nodes, so its value with itself is (1+x)^2 − 1.
    assertEquals("1.0x^2+2.0x", v(("count_sparse_forests", 2, 2)))
  }

  @Test def naiveModeGivesTheSameValuesUnderTheKernelsName {
    run("par")
    run("naive", naive = true)
    assertEquals(List("*** Labels", "*** count_sparse_forests"), read("naive.kernel").filter(_.startsWith("***")))
    val naive = values("naive.kernel")
    // Three trees give 3 × 3 = 9 cells. Each value from the parallel file must appear at both (i,
    // j) and (j, i).
    assertEquals(9, naive.size)
    for (((k, i, j), v) <- values("par.kernel")) {
      assertEquals(v, naive((k, i, j)))
      assertEquals(v, naive((k, j, i)))
    }
  }

  @Test def logAndStatFilesAreWritten {
    run("ls", log = true, stat = true)
    assertTrue(read("ls.log").exists(_.startsWith("Calculating kernel values took")))
    assertEquals(5, read("ls.stat").count(_.startsWith("* Histogram")))
  }

  @Test def unbalancedTreeAndUnknownOptionAreRefused {
    // The fourth tree lacks a closing parenthesis and the fifth has an empty NP(). Errors are
    // reported with line numbers counted from 1, while db is indexed from 0, so they are checked
    // at 3 and 4.
    val organizer = new Organizer(write("bad.txt", trees :+ "-1 : S(NP(a b) VP(c)" :+ "-1 : S(NP() c)"), new File(dir, "bad").getPath, 1, 1,
      TreeKernel.eval, TreeKernel.eval_db, List(TreeKernel.sf), TreeKernel.krnlName, List(TreeKernel.sf),
      true, false, false, false, true, false)
    var ok = true
    val errors = printed(ok = organizer.prepare)
    assertTrue(errors.contains("*** Found error at line 4") && errors.contains("*** Found error at line 5"))
    assertFalse(ok)
    assertEquals(None, organizer.db(3))
    assertEquals(None, organizer.db(4))
    assertTrue(printed(TreeKernel.main(Array("-f", "bad.txt", "-bogus"))).contains("Invalid arguments."))
    // Without `-f` there are no trees to read, so the arguments are refused.
    assertTrue(printed(TreeKernel.main(Array("-sf"))).contains("Invalid arguments."))
  }

  @Test def quadPresetWritesTheQuadraticKernels {
    printed(TreeKernel.main(Array("-f", write("trees.txt", trees), "-o", new File(dir, "quad").getPath, "-quad", "-quiet", "-naive")))
    assertEquals(List("Labels", "count_contiguous_trees", "count_contiguous_trees_from_root", "count_agreement_trees",
      "count_agreement_trees_from_root", "count_sparse_paths", "count_sparse_paths_from_root", "count_contiguous_paths",
      "count_coutiguous_paths_from_root", "count_contiguous_cascades", "count_corooted_trees", "count_corooted_trees_from_root",
      "constrained_distance", "more_constrained_distance"), read("quad.kernel").filter(_.startsWith("*** ")).map(_.drop(4)))
  }

  @Test def polynomialArithmetic {
    val x = new Bn(1, 0, 1.0)
    val y = new Bn(0, 1, 1.0)
    assertEquals("1.0x^2-1.0", ((x + 1.0) * (x - 1.0)).toString)
    assertEquals("2.0x^2+3.0xy-1.0", (x * x * 2.0 + x * y * 3.0 - 1.0).toString)
    // zero terms are dropped, and the empty polynomial is the constant 0.0
    assertEquals(Map((0, 0) -> 0.0), (x - x).entity)
    // Adding a zero-coefficient term changes nothing: x + 0x^2 + x leaves only 2x.
    assertEquals(Map((1, 0) -> 2.0), (x + new Bn(2, 0, 0.0) + x).entity)
    assertEquals("0.0", new Bn(0.0).toString)
    // At x = 2 and y = 3, 2·4 + 3·2·3 − 1 = 25.
    assertEquals(25.0, new BnEval(2.0, 3.0).eval(x * x * 2.0 + x * y * 3.0 - 1.0), 1e-12)
  }

  @Test def isomorphicSubtreesShareOneRefNode {
    val db = Map[Int, Option[Vertex]]()
    new TParser(List(0 -> "S(NP(a b) VP(c))", 1 -> "T(NP(a b) NP(b))"), Map(), db, false).parse
    def np(i: Int) = db(i).get.children.head.children.filter(_.label == "NP")
    // `eq` tests identity: both NP(a b) subtrees must resolve to the same object, while NP(b) in
    // the same tree must resolve to a different one.
    assertTrue(np(0).head.refAsTree eq np(1).last.refAsTree)
    assertFalse(np(1).head.refAsTree eq np(1).last.refAsTree)
    // The shared node records every tree index that refers to it.
    assertEquals(Set(0, 1), np(0).head.refAsTree.referencedFrom)
  }
}
