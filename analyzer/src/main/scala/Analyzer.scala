/*
 * Reads every ".result" file in a directory, given by "-p" or the current one, and tracks the
 * current kernel and round from the lines as it goes. It stores each "Best <name> = <value>" line
 * under its (kernel, round, name) key. It then prints two reports for each measure. The first
 * gives each kernel's per-round values, their average and the kernel(s) with the highest average.
 * The second gives paired t-test p-values for each pair of kernels.
 */
import java.io.File
import java.text.DecimalFormat
import scala.io._
import org.apache.commons.math.stat.inference.TestUtils._

object Analyzer {
  def main(args: Array[String]) {
    val argIt = args.iterator
    var dir = "."
    while (argIt.hasNext) argIt.next match {
      case "-p" =>
        if (argIt.hasNext) dir = argIt.next
        else println("No directry found.") 
      case _ => 
    }

    // Read lines from all result files
    var lines: List[String] = Nil
    if (!new File(dir).isDirectory) { println("No directry found."); return }
    for (f <- new File(dir).list) {
      if (f.endsWith(".result")) {
        // Each file's lines are prepended as one block, so line order inside a file is kept; the
        // parser below depends on that order.
        lines = Source.fromFile(new File(dir, f)).getLines.toList ::: lines
      }
    }

    // Collect measure data
    var measures: Map[(String,Int,String),Double] = Map.empty
    var krnl: String = null
    var round: Int = 0
    // Scala regex extractors must match the whole line; the greedy group stops at the last period,
    // so "Kernel Type = rbf." yields "rbf".
    val krnlPttn = ".*Kernel Type = (.*)\\..*".r
    val roundPttn = ".*Round (\\d+).*".r
    val measurePttn = "Best (.*) = ([\\d\\.]+).*".r
    // Kernel and round carry over from earlier lines to later measure lines, and a repeated key
    // keeps the last value read.
    for (line <- lines) {
      line match {
        case krnlPttn(k) => krnl = k
        case roundPttn(r) => round = r.toInt
        case measurePttn(name, value) => 
          measures += (krnl, round, name) -> value.toDouble
        case _ =>
      }
    }

    val measureList = measures.map(_._1._3).toSet.toList
    val krnlList = measures.map(_._1._1).toSet.toList.sortWith(_<_)
    // Numbers kernels from 1 in sorted order, e.g. List("a","b") gives a->1, b->2.
    val krnlIndex = krnlList.foldLeft(Map.empty[String,Int])((x,y)=>(x+(y->(x.size+1))))
    val roundMax = if (measures.isEmpty) 0 else measures.map(_._1._2).max

    // Compute average of each measure for each kernel
    val rowf = "%10.9s"
    val columnf = ",%-8.7s"
    val cellf = ",%8.7s"
    val df = new DecimalFormat("#0.00000")

    // Output header
    println("List of Kernels")
    for (k <- krnlList) print(krnlIndex(k)+". "+k+"  ")
    println
    println("Average")
    println

    for (measure <- measureList) {
      var bestMeasure = 0.0
      var bestKernels: List[String] = Nil

      println(measure+" ***")

      // Output header
      printf(rowf, "")
      for (round <- 1 to roundMax) printf(columnf, "Rnd "+round)
      printf(columnf, "Average")
      println

      for (k <- krnlList) {
        var average = 0.0
        var count = 0
        printf(rowf, krnlIndex(k)+"/"+k)
        for (round <- 1 to roundMax) {
          if (measures.isDefinedAt(k, round, measure)) {
            printf(cellf, measures(k, round, measure))
            count += 1
            average += measures(k, round, measure)
          }
          else printf(cellf, "--")
        }
        // With no rounds present, count is 0 and the average becomes NaN.
        average /= count
        printf(cellf, average)
        println

        // Find the kernel that take the best measure
        (average - bestMeasure) match {
          case 0 => bestKernels = k :: bestKernels
          case x if x > 0 => bestMeasure = average
                             bestKernels = List(k)
          case _ =>
        }
      }

      print(measure+" takes the best "+df.format(bestMeasure)+" for kernel(s) ")
      for (k <- bestKernels) print(k+" ")
      println
    }

    println
    println("Paired T Test")
    println
    
    // Compare each kernel for each measure using Paired T Test
    for (measure <- measureList) {
      println(measure+" ***")

      printf(rowf, "")
      for (k <- krnlList) printf(columnf, krnlIndex(k))
      println

      val krnlIt = krnlList.iterator
      while (krnlIt.hasNext) {
        krnl = krnlIt.next
        printf(rowf, krnlIndex(krnl)+"/"+krnl)

        val krnlIt2 = krnlList.iterator
        // Prints the diagonal cell, then one cell per kernel before the current one, so only pairs
        // after it are tested.
        printf(cellf, "--")
        while(krnlIt2.next != krnl) printf(cellf, "--")
        while(krnlIt2.hasNext) {
          val krnl2 = krnlIt2.next
          var temp1: List[Double] = Nil
          var temp2: List[Double] = Nil
          // Keeps only rounds that both kernels have, so the two samples stay paired by round.
          for (round <- 1 to roundMax) {
            if (measures.isDefinedAt(krnl, round, measure) &&
                measures.isDefinedAt(krnl2, round, measure)) {
              temp1 = measures(krnl, round, measure) :: temp1
              temp2 = measures(krnl2, round, measure) :: temp2
            }
          }
          val sample1 = temp1.toArray
          val sample2 = temp2.toArray
          val pValue = if (sample1.length < 2) Double.NaN else pairedTTest(sample1, sample2)
          // A NaN p-value, as with fewer than two paired rounds, is shown as 1.0.
          printf(cellf, df.format(if (pValue.isNaN) 1.0 else pValue))
        }
        println
      }
    }
  }
}
