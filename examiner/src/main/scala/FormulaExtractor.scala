/*
 * Reads a ".kernel" text file into numbered, trimmed lines once, at construction, and then parses
 * those lines on demand. extractLabels reads the leading Labels section into an integer-to-string
 * map. extract reads the section named for a kernel key into a map keyed by row and column, with
 * one Bn per entry. Both methods walk the lines through the shared iterator, which proceed
 * advances while updating ln and content, and each method resets that iterator before starting.
 * Parse errors are printed with their line number rather than thrown.
 */
import scala.io._
import scala.util.matching._
import scala.collection.mutable.{Map => MuMap}

class FormulaExtractor(val inFile:String) {
  /**
   * Maps short kernel keys to the header name that extract compares against; an unknown key makes
   * krnlStatement(krnl) throw NoSuchElementException as soon as a header line is met.
   */
  val krnlStatement = MuMap( "sf" -> "count_sparse_forests",
                           "st" -> "count_sparse_trees",
                           "tai" -> "tai_distance",
                           "af" -> "count_agreement_forests",
                           "at" -> "count_agreement_trees",
                           "cf_root" -> "count_contiguous_forests_from_root",
                           "ct" -> "count_contiguous_trees",
                           "cf" -> "count_contiguous_forests",
                           "sp" -> "count_sparse_paths",
                           "cp" -> "count_contiguous_paths",
                           "cp_root" -> "count_coutiguous_paths_from_root",
                           "cot" -> "count_corooted_trees",
                           "cof" -> "count_corooted_forests",
                           "cd" -> "constrained_distance",
                           "cd_sub" -> "constrained_distance_sub",
                           "mcd" -> "more_constrained_distance",
                           "mcd_sub" -> "more_constrained_distance_sub",
                           "size_sf" -> "weighted_size_sparse_forests",
                           "sqsize_sf" -> "weighted_squared_size_sparse_forests",
                           "hd2_type2_sf_1" -> "hidden_degree_2_type_2_diag_sf",
                           "hd2_type2_sf_2" -> "hidden_degree_2_type_2_compl_sf",
                           "hd2_type3_sf_1" -> "hidden_degree_2_type_3_diag_sf",
                           "hd2_type3_sf_2" -> "hidden_degree_2_type_3_compl_sf")

  /**
   * The whole file is read and closed during construction, so a missing file makes the constructor
   * fail.
   */
  val source = Source.fromFile(inFile+".kernel")
  val tempSrc = source.getLines.map { _.trim() }.toList
  source.close
  /**
   * Pairs each line with its 1-based number, so the first line gets 1 in error messages.
   */
  val src = (1 to tempSrc.size).zip(tempSrc)
  var it = src.iterator
  
  var ln = 0
  var content = ""
  
  // Function for iterating
  def proceed:Boolean = {
    // At the end of input ln and content keep the last line's values, which is why end-of-file
    // messages report that line.
    if (it.hasNext) {
      val temp = it.next
      ln = temp._1
      content = temp._2
      return true
    } else {
      return false
    }
  }

  /**
   * For example "*** Labels: x" captures "Labels", since the name stops at whitespace or a colon.
   */
  val head_pattern: Regex = """\*+\s+([^\s:]*).*""".r
  val body_pattern: Regex = """(\d+):\s*(.*)""".r
  /**
   * For example "3:2x^2y 1:4" gives column "3", term "2x^2y" and remainder "1:4".
   */
  val value_pattern:  Regex = """(\d+):(\S*)\s*(.*)""".r
  val labels = MuMap[Int,String]()
  
  // reading in the labels
  def extractLabels:MuMap[Int,String] = {
    var continue = true
    it = src.iterator // Reset the iterator 
    // The first line must be a Labels header, otherwise nothing is read; the loop below stops at
    // the next header.
    if (proceed) {
      content match {
        case head_pattern(name) => if (name != "Labels") {
          continue = false
          println("No Labels declaration at line " + ln)
        }
        case _ => {
          continue = false
          println("No Labels declaration at line " + ln)
        }
      }
    } else println("File illegally ended at line " + ln)
    while (continue && proceed) {
      content match {
        case head_pattern(name) => continue = false
        // labels is a field, so repeated calls add to the same map and overwrite equal keys.
        case body_pattern(x, y) => labels += (x.toInt -> y)
        case _ => println("Error in Labels Section at line "+ln)
      }
    }
    return labels
  }

  // reading in the formula
  def extract(krnl: String): MuMap[(Int, Int), Bn] = {
    val formula = MuMap[(Int, Int), Bn]()
    var rest = ""
    
    var err = false
    var skip = false
    it = src.iterator
    
    while (proceed) {
      content match {
        // skip starts false, so body lines before any header are still parsed.
        case head_pattern(h) => if (h != krnlStatement(krnl)) {
          skip = true
        } else skip = false
        case body_pattern(x, y) => if (!skip) {
          val row = x.toInt
          rest = y 
          // repeating expression
          while (!err && rest != "") {
            rest match {
              // The row "5: 1:2x 3:4y" yields entries (5,1) and (5,3).
              case value_pattern(a, b, c) => {
                formula += ((row, a.toInt) -> new Bn(readString(b)))
                rest = c
                }
              // A failure abandons the rest of the row; err is cleared after printing so the next
              // row parses normally.
              case _ => err = true
              }
          }
          if (err) {
            println("Error in Formula Section at line "+ln)
            err = false
          }
        }
        case _ => if (!skip) {
          println("Error in Formula Section at line "+ln)
          err = false
        }
      }
    }
    return formula
  }
  
  // Helper for retrieving the data, used in the previous function
  def readString(s:String): MuMap[(Int, Int), Double] = {
    val answer = MuMap[(Int, Int), Double]()
    var remaining = s
    var xdeg = 0
    var ydeg = 0
    var coeff:Double = 0
    var error = false
    // pattern for an coeff and two variables
    val formula_pattern: Regex = """([+-]?[\d\.]+(?:E-?\d+)?)(x\^(\d+))?(x)?(y\^(\d+))?(y)?(.*)""".r
    while (!error && remaining != "") {
    
      remaining match {
        // This extraction is very sensitive to variations
        case formula_pattern(coeffS, check1, xd, xm, check2, yd, ym, restS) => {
          if (xm == null) if (xd == null) xdeg = 0 else xdeg = xd.toInt else xdeg = 1
          if (ym == null) if (yd == null) ydeg = 0 else ydeg = yd.toInt else ydeg = 1
          coeff = coeffS.toDouble
          remaining = restS
        }
        case _ => error = true
       }
      // if all goes well, append (rest might be empty)
      if (!error) answer += ((xdeg,ydeg) -> coeff)
    }
    return answer
  }

}
