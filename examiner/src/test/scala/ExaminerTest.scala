/*
 * Runs TreeKernel and Examiner as separate JVMs inside a temporary directory, using this JVM's own
 * java.home and class path, and calls the external svm-predict directly. Each test first builds a
 * kernel file from the example trees, then runs Examiner on it. It then reads back the result file
 * whose name carries the searched range, along with the table and model files Examiner leaves in
 * the directory. Process output comes back as text, so refusals are checked by searching for their
 * messages.
 */
import org.junit.Test
import org.junit.Assert._
import java.io.{File, PrintWriter}
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import scala.io.Source

class ExaminerTest {
  val dir = Files.createTempDirectory("examiner").toFile

  /** Runs a command in dir, as a user does, and returns what it printed once it has ended. */
  def run(command: String*): String = {
    val log = File.createTempFile("run", ".out", dir)
    // Standard error is merged into the log, so error messages printed by the child are returned
    // along with its normal output.
    val p = new ProcessBuilder(command: _*).directory(dir).redirectErrorStream(true).redirectOutput(log).start()
    // A child that hangs is killed and the test fails, so it cannot block the rest of the suite.
    if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly; fail(command.mkString(" ") + " did not end") }
    Source.fromFile(log).mkString
  }

  def java(main: String, args: String*) =
    run(Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main) ++ args: _*)

  /** NAME.kernel, made by TreeKernel from the example's 16 trees: 8 labelled +1, then 8 labelled -1 */
  def kernel(name: String, options: String*) =
    // The path is resolved against this JVM's working directory before it is passed on, because
    // the child process runs inside dir.
    java("TreeKernel", Seq("-f", new File("../example/trees.txt").getAbsolutePath, "-o", name, "-quiet") ++ options: _*)

  def examine(args: String*) = java("Examiner", args: _*)

  def read(name: String) = Source.fromFile(new File(dir, name)).getLines.toList

  def write(name: String, lines: String*) {
    val w = new PrintWriter(new File(dir, name))
    lines.foreach(w.println)
    w.close
  }

  /**
   * Returns the line just after the Round 1 header, which is the comma-separated 0/1 assignment of
   * each item to training or test.
   */
  def split(result: List[String]) = result(result.indexWhere(_.startsWith("*** Round 1:")) + 1)

  @Test def gridSearchWritesSplitTableAndBest {
    kernel("ex", "-sf")
    examine("-f", "ex", "-sf", "-level", "1")
    val result = read("ex-0.0-1.0.result")
    assertTrue(result.contains("*** Round 1: 0 = Training(8), 1 = Test(8)"))
    // Sixteen digits, one for each tree in the example.
    assertTrue(split(result).matches("[01](,[01]){15}"))
    assertTrue(result.contains("***** Kernel Type = sf."))
    // level 0 evaluates (0.5, 1) and level 1 the 3x3 points around it
    assertEquals(" ***** ,00.2500,00.5000,00.7500", result(result.indexOf("Columns: Decay factor") + 2))
    // Counts the grid rows of the table, each a log_2 C followed by three values. Three rows mean
    // three values of C at level 1.
    assertEquals(3, result.count(_.matches("-?\\d\\d\\.0000(,\\d+\\.\\d{4}){3}")))
    assertTrue(result.exists(_.startsWith("Best Accuracy = ")))
    // Table files are named from the prefix, the kernel, the decay factor to four decimals and the
    // round number.
    assertTrue(new File(dir, "ex-sf-0.5000-1.train").exists && new File(dir, "ex-sf-0.5000-1.test").exists)
  }

  @Test def testPhaseReportsMatricesAndMeasures {
    kernel("ex", "-sf")
    examine("-f", "ex", "-sf", "-level", "0")
    val result = read("ex-0.0-1.0.result")
    val point = """For \(Decay factor, log_2 C\) = \((.*),(.*)\)""".r
    val counts = """(Precision|Recall) = .*% \((\d+)/(\d+)\)""".r
    // Keeps each grid point's header together with its line index, so the matrix rows can be found
    // at fixed offsets below it.
    val points = result.zipWithIndex.collect { case (point(d, c), i) => (d.toDouble, c.toDouble, i) }
    assertFalse(points.isEmpty)
    for ((d, c, i) <- points) {
      // The confusion-matrix rows sit five and six lines below the header. `tail` drops each row's
      // label, leaving tp, fn and then fp, tn, which must add up to the 8 test items.
      val List(tp, fn) = result(i + 5).split(",").toList.tail.map(_.toInt)
      val List(fp, tn) = result(i + 6).split(",").toList.tail.map(_.toInt)
      assertEquals(8, tp + fn + fp + tn)
      // The `%.4f` format has to match the file naming: decay 0.5 gives ex-sf-0.5000.
      val table = "ex-sf-%.4f".format(d)
      // Predicts again from the saved test table and model. Its Precision and Recall lines give tp
      // over predicted positives and tp over actual positives.
      val predicted = run("svm-predict", table + "-1.test", table + "-%.4f-1.model".format(c), "check.predict")
      // This pattern expects exactly two count lines, Precision first. Any other output throws a
      // MatchError.
      val List((ptp, predictedPositive), (rtp, actualPositive)) =
        predicted.split("\n").toList.collect { case counts(_, a, b) => (a.toInt, b.toInt) }
      // fp is predicted positives minus tp, and fn is actual positives minus tp.
      assertEquals((ptp, predictedPositive - ptp, rtp, actualPositive - rtp), (tp, fp, tp, fn))
    }
    val best = """Best (AUC|F-score|Ballanced Accuracy) = (.*)""".r
    val measures = result.collect { case best(_, v) => v.toDouble }
    assertEquals(3, measures.size)
    assertTrue(measures.forall(v => v >= 0 && v <= 1) && measures.exists(_ > 0))
    // a predictor that prints a line of its own, through -svm PREFIX
    new File(dir, "alt").mkdir
    write("alt/svm-train", "#!/bin/sh", "exec svm-train \"$@\"")
    // This wrapper adds a blank line and a line reading "note" after the real predictor's output.
    // The later assertion requires the result to still hold the same number of Best measures.
    write("alt/svm-predict", "#!/bin/sh", "svm-predict \"$@\"", "echo", "echo note")
    new File(dir, "alt").listFiles.foreach(_.setExecutable(true))
    examine("-f", "ex", "-sf", "-level", "0", "-svm", new File(dir, "alt").getPath + "/")
    assertEquals(measures.size, read("ex-0.0-1.0.result").collect { case best(_, v) => v }.size)
  }

  @Test def splitIsReadBackAndAMalformedOneRefused {
    kernel("ex", "-sf")
    examine("-f", "ex", "-sf", "-level", "0")
    new File(dir, "ex-0.0-1.0.result").renameTo(new File(dir, "prev.result"))
    // `-split prev` names the renamed file without its .result suffix.
    examine("-f", "ex", "-sf", "-level", "0", "-split", "prev")
    val again = read("ex-0.0-1.0.result")
    assertTrue(again.contains("** Read splitting scheme from prev.result."))
    assertEquals(split(read("prev.result")), split(again))
    // The `x` is not a 0/1 value, so this split cannot be read.
    write("bad.result", "*** Round 1: 0 = Training(8), 1 = Test(8)", "0,1,x")
    assertTrue(examine("-f", "ex", "-sf", "-split", "bad").contains("!! Could't read splitting spec from file."))
  }

  @Test def normalisedTablesAndTheDistanceRange {
    kernel("ex", "-sf", "-tai")
    examine("-f", "ex", "-sf", "-norm", "-level", "0")
    for (table <- List("ex-norm-sf-0.5000-1.train", "ex-norm-sf-0.5000-1.test"); row <- read(table)) {
      // In a libsvm precomputed-kernel row, the second token is 0:serial. Dropping "0:" leaves the
      // serial, and that serial's own column must hold exactly 1 after normalisation.
      val serial = row.split(" ")(1).drop(2)
      assertTrue(row, row.contains(" " + serial + ":1.0000000000"))
    }
    examine("-f", "ex", "-tai", "-level", "0")
    // Without `-norm`, the tai range gives a file named 1.0-10.0, and the grid is centred on 5.5,
    // halfway between 1 and 10.
    assertTrue(read("ex-1.0-10.0.result").contains(" ***** ,05.5000"))
  }

  @Test def kernelFileWithoutLabelsIsRefused {
    // The file has no `*** Labels` section, only a formula section.
    write("nolab.kernel", "*** count_sparse_forests: [0,0]x[0,0]", "0: 0:1.0x")
    assertTrue(examine("-f", "nolab", "-sf").contains("!! No labels found."))
  }

  @Test def aRunWithNoKernelInTheFileEnds {
    kernel("ex", "-sf")
    assertTrue(examine("-f", "ex", "-cd").contains("!! No formulas found for kernel cd."))
    // Even when the asked kernel is missing, a result file is written that records the empty
    // kernel.
    assertTrue(read("ex-1.0-10.0.result").contains("!! File is Empty for Kernel Type cd."))
  }

  @Test def everyRoundHasTheExactNumberOfTrainingItems {
    kernel("ex", "-sf")
    examine("-f", "ex", "-sf", "-level", "0", "-round", "3", "-ratio", "3")
    // Only the 16-digit split lines match, one for each of the three rounds.
    val splits = read("ex-0.0-1.0.result").filter(_.matches("[01](,[01]){15}"))
    assertEquals(3, splits.size)
    // 16 * 3/(3+1) training items
    splits.foreach(s => assertEquals(12, s.split(",").count(_ == "0")))
  }

  @Test def extractorReadsLabelsAndOnlyTheKernelAsked {
    // Formula lines have the form "row: col:polynomial col:polynomial". The st section follows the
    // sf section.
    write("f.kernel", "*** Labels", "0:+1", "1:-1", "*** count_sparse_forests: [0,1]x[0,1]", "0: 0:2.0x^2+3.0xy-1.0 1:1.0",
      "1: 1:1.0x", "*** count_sparse_trees: [0,1]x[0,1]", "0: 0:5.0x 1:1.0")
    val extractor = new FormulaExtractor(new File(dir, "f").getPath)
    assertEquals(Map(0 -> "+1", 1 -> "-1"), extractor.extractLabels)
    val sf = extractor.extract("sf")
    assertEquals(Set((0, 0), (0, 1), (1, 1)), sf.keySet)
    // Keys are (x exponent, y exponent). So 2.0x^2 becomes (2,0), 3.0xy becomes (1,1), and the
    // constant -1.0 becomes (0,0).
    assertEquals(Map((2, 0) -> 2.0, (1, 1) -> 3.0, (0, 0) -> -1.0), sf((0, 0)).entity)
    assertEquals(Map((1, 0) -> 5.0), extractor.extract("st")((0, 0)).entity)
  }

  @Test def coefficientsWithAnExponentAreReadWhole {
    write("big.kernel", "*** Labels", "0:+1", "*** count_sparse_forests: [0,0]x[0,0]", "0: 0:9657700.0x^14+1.04006E7x^13-2.5E-4x+26.0")
    // The signs inside E7 and E-4 must stay part of their coefficients rather than start new
    // terms.
    assertEquals(Map((14, 0) -> 9657700.0, (13, 0) -> 1.04006E7, (1, 0) -> -2.5E-4, (0, 0) -> 26.0),
      new FormulaExtractor(new File(dir, "big").getPath).extract("sf")((0, 0)).entity)
  }

  @Test def naiveKernelFileIsReadBack {
    kernel("nv", "-sf", "-naive")
    val extractor = new FormulaExtractor(new File(dir, "nv").getPath)
    assertEquals(16, extractor.extractLabels.size)
    val formula = extractor.extract("sf")
    // The naive file lists every ordered pair of the 16 trees: 16 × 16 = 256 cells.
    assertEquals(256, formula.size)
    // trees 0 and 9 share no label
    assertEquals(Map((0, 0) -> 0.0), formula((0, 9)).entity)
    assertEquals(formula((1, 0)).entity, formula((0, 1)).entity)
  }
}
