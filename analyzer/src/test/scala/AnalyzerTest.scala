/*
 * Checks the summary that Analyzer prints for a directory of result files. The `result` helper
 * writes a small result file: a kernel type line, then two rounds, each with a Best AUC and a Best
 * Accuracy line, all separated by CRLF. The test captures the printed output with
 * `Console.withOut`. It then looks for whole lines: the per-kernel rows of round values and their
 * mean, the lines naming the best kernels, and the p-value rows.
 */
import org.junit.Test
import org.junit.Assert._
import java.io.{ByteArrayOutputStream, File, PrintWriter}
import java.nio.file.Files

class AnalyzerTest {
  val dir = Files.createTempDirectory("analyzer").toFile

  def result(name: String, kernel: String, auc: (Double, Double), accuracy: (Double, Double)) {
    val w = new PrintWriter(new File(dir, name))
    w.print("***** Kernel Type = " + kernel + ".\r\n*** Round 1\r\nBest AUC = " + auc._1 + "\r\nBest Accuracy = " + accuracy._1 +
      "%\r\n*** Round 2\r\nBest AUC = " + auc._2 + "\r\nBest Accuracy = " + accuracy._2 + "%\r\n")
    w.close
  }

  @Test def comparesKernelsByRound {
    result("a-0.0-1.0.result", "sf", (0.75, 0.5), (80.0, 60.0))
    result("b-0.0-1.0.result", "st", (0.5, 0.125), (80.0, 60.0))
    val buf = new ByteArrayOutputStream
    Console.withOut(buf)(Analyzer.main(Array("-p", dir.getPath)))
    val lines = buf.toString.split("\n").toList
    // For sf, the mean of 0.75 and 0.5 is 0.625. For st, the mean of 0.5 and 0.125 is 0.3125.
    assertTrue(lines.contains("      1/sf,    0.75,     0.5,   0.625"))
    assertTrue(lines.contains("      2/st,     0.5,   0.125,  0.3125"))
    assertTrue(lines.contains("AUC takes the best 0.62500 for kernel(s) sf "))
    // Both kernels score 80 and 60 in Accuracy, so both have a mean of 70 and the tie names both
    // kernels.
    assertTrue(lines.contains("Accuracy takes the best 70.00000 for kernel(s) st sf "))
    // paired differences 0.25 and 0.375 give t = 5 with one degree of freedom; differences of 0 give NaN
    val pValues = lines.filter(_.startsWith("      1/sf,      --,"))
    assertEquals(Set("      1/sf,      --, 0.12567", "      1/sf,      --, 1.00000"), pValues.toSet)
    // with a single round there is no p-value either
    val one = Files.createTempDirectory("analyzer").toFile
    for (k <- List("sf", "st")) {
      val w = new PrintWriter(new File(one, k + ".result"))
      // Each file holds one round and no Accuracy line, so each kernel has only one AUC value.
      w.print("***** Kernel Type = " + k + ".\r\n*** Round 1\r\nBest AUC = 0.5\r\n")
      w.close
    }
    val single = new ByteArrayOutputStream
    Console.withOut(single)(Analyzer.main(Array("-p", one.getPath)))
    assertTrue(single.toString.split("\n").contains("      1/sf,      --, 1.00000"))
  }
}
