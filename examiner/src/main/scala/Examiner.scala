/**
 * Parses command-line flags into kernel choices, decay and C ranges, and run settings, then passes
 * them all to an EvalManager and starts it. All flags are read in one pass over a shared iterator,
 * so a flag that needs a value takes the next token itself. A missing value or an unknown flag
 * prints a message and clears valid, which ends the loop. After parsing, a decay range with no
 * upper bound gets defaults picked from the head of the kernel set.
 */
object Examiner {
    def main(args: Array[String]) {
        val argIt = args.iterator
        // Only the loop condition reads this flag, so once it is false the remaining arguments are
        // never examined.
        var valid = true

        var file: String = null
        var kernel_set: Set[String] = Set()
        var norm = false
        // Both start at -1.0, which marks the decay range as unset. The check after the loop looks
        // only at Dmax, so "-D 0.5," still triggers the defaults, and those then overwrite Dmin.
        var Dmin, Dmax = -1.0
        // The C range is given as exponents, and -logC can override either end.
        var logCmin = -3.0
        var logCmax = 5.0
        var fold = 5
        var ratio = 1.0
        var round = 1
        var maxLevel = 2
        var pn = 2
        var svmpath = ""
        var splitting: String = null
        var debug = false

        // range given as "min,max"; either bound may be omitted
        val sep = "([-\\d\\.]+)?,([-\\d\\.]+)?".r

        while( argIt.hasNext && valid ) {
            argIt.next match {
                case "-f" =>
                    if(argIt.hasNext) file = argIt.next
                    else {
                        println("Target file is missing.")
                        valid = false
                    }
                case "-svm" =>
                    if(argIt.hasNext) svmpath = argIt.next
                    else {
                        println("Target kernel is missing.")
                        valid = false
                    }
                case "-sf" => kernel_set += "sf"
                case "-st" => kernel_set += "st"
                case "-sp" => kernel_set += "sp"
                case "-cf" => kernel_set += "cf"
                case "-ct" => kernel_set += "ct"
                case "-cp" => kernel_set += "cp"
                case "-at" => kernel_set += "at"
                case "-cot" => kernel_set += "cot"
                case "-tai" => kernel_set += "tai"
                case "-cd" => kernel_set += "cd"
                case "-mcd" => kernel_set += "mcd"
                // Group flags replace the whole set, so kernel flags given before them are
                // discarded. Single kernel flags given after them are added to the group.
                case "-count" => kernel_set = Set("sf","st","at","af","cf_root","ct","cf","sp","cp_root","cp","cot","cof")
                case "-distance" => kernel_set = Set("tai", "cd", "mcd")
                case "-size/sf" => kernel_set = Set("sf","size_sf")
                case "-sqsize/sf" => kernel_set = Set("sf","size_sf","sqsize_sf");
                case "-hd2/type2/sf" => kernel_set = Set("hd2_type2_sf_1", "hd2_type2_sf_2");
                case "-hd2/type3/sf" => kernel_set = Set("hd2_type3_sf_1", "hd2_type3_sf_2");
                case "-hd2/sf" => kernel_set = Set("hd2_type2_sf_1", "hd2_type2_sf_2", "hd2_type3_sf_1", "hd2_type3_sf_2");
                case "-norm" => norm = true
                case "-D" =>
                    if(argIt.hasNext) {
                        argIt.next match {
                            // For example, "1,10" sets Dmin = 1 and Dmax = 10, while ",3" changes
                            // only Dmax.
                            case sep(x,y) =>
                                if( x != null ) Dmin = x.toDouble
                                if( y != null ) Dmax = y.toDouble
                            case _ =>
                                println("Illegal range for decay factor.")
                                valid = false
                        }
                    } else {
                        println("Range for decay factor is missing.")
                        valid = false
                    }
                case "-logC" =>
                    if(argIt.hasNext) {
                        argIt.next match {
                            case sep(x,y) =>
                                if( x != null ) logCmin = x.toDouble
                                if( y != null ) logCmax = y.toDouble
                            case _ =>
                                println("Illegal range for C.")
                                valid = false
                        }
                    } else {
                        println("Range for C is missing.")
                        valid = false
                    }
                case "-fold" =>
                    // A non-numeric value makes toInt throw NumberFormatException instead of
                    // clearing valid. The same applies to -ratio, -round, -p and -level.
                    if(argIt.hasNext) fold = argIt.next.toInt
                    else {
                        println("Folds for cross validation missing.")
                        valid = false
                    }
                case "-ratio" =>
                    if(argIt.hasNext) ratio = argIt.next.toDouble
                    else {
                        println("Ratio of training to test missing.")
                        valid = false
                    }
                case "-round" =>
                    if(argIt.hasNext) round = argIt.next.toInt
                    else {
                        println("Rounds of testing missing.")
                        valid = false
                    }
                case "-p" =>
                    if(argIt.hasNext) pn = argIt.next.toInt
                    else {
                        println("Parallelism missing.")
                        valid = false
                    }
                case "-level" =>
                    if(argIt.hasNext) maxLevel = argIt.next.toInt
                    else {
                        println("Number of iteration is missing.")
                        valid = false
                    }
                case "-split" =>
                    if(argIt.hasNext) splitting = argIt.next
                    else {
                        println("File giviing splitting is missing.")
                        valid = false
                    }
                case "-debug" => debug = true
                case _ =>
                    println("Illegal arguments.")
                    valid = false
            }
        }

        // The decay range is filled in only when no upper bound was given. With no kernel flag at
        // all, kernel_set is empty and head throws NoSuchElementException.
        if(Dmax < 0) {
            kernel_set.head match {
                // Distance kernels default to a decay range of 1 to 10, for example after
                // "-distance" alone. Every other head kernel, such as after "-sf", gets 0 to 1.
                case "tai" | "cd" | "mcd" => Dmin = 1; Dmax = 10;
                case _ => Dmin = 0; Dmax = 1;
            }
        }

        (new EvalManager(file, svmpath, kernel_set, norm, Dmin, Dmax,
                         logCmin, logCmax, fold, ratio, round, maxLevel, pn, splitting, debug)).start
    }
}
