/*
 * Runs a coarse-to-fine grid search over decay factor and log2 C for each kernel in kernel_set,
 * sharing the work among a pool of Evaluator actors. The constructor extracts labels, builds or
 * reads one train/test split per round, writes it to the result file and starts the first kernel.
 * Each round seeds the grid centre and hands jobs to free evaluators. Every scored Return is
 * recorded, and once nothing is pending or running the step halves and the neighbours of the
 * current best points become new jobs. After maxLevel refinements the best points are retrained
 * and tested through libSVM, and the next round or kernel begins.
 */
import scala.actors.Actor
import scala.collection.mutable.Map
import scala.io.Source
import java.io.{OutputStreamWriter, FileOutputStream, BufferedReader, InputStreamReader}
import java.text.DecimalFormat

class EvalManager(val file:String, val svmpath:String, val kernel_set:Set[String], val norm:Boolean,
                  val Dmin:Double, val Dmax:Double,
                  val logCmin:Double, val logCmax:Double,
                  val fold:Int, val ratio:Double, var round:Int, val maxLevel:Int, val pn:Int,
                  val splitting:String,
                  val debug:Boolean) extends Actor{
  /**
   * Each evaluator moves to occupied when assign_job sends it work and back here when its Return
   * arrives.
   */
  var available:Set[Evaluator] = Set.empty[Evaluator]
  var occupied:Set[Evaluator] = Set.empty[Evaluator]
  var count = pn
  var level = 0

  /**
   * Current round number, starting at 1; read_splitting_from_file also uses it to count round
   * headers.
   */
  var rcount = 0
  /**
   * The search starts at the centre with a step of half the range. Example: Dmin 0, Dmax 1 gives
   * Dstart 0.5 and Dstep 0.5, which halves to 0.25 before the first neighbours are added.
   */
  val Dstart = (Dmax + Dmin) / 2
  val logCstart = (logCmax + logCmin) / 2
  var Dstep = (Dmax - Dmin)/2
  var logCstep = (logCmax - logCmin)/2
  /**
   * Starting at 0 means a first score of exactly 0 enters bestParams as a tie.
   */
  var bestMeasure:Double = 0
  var bestParams = Set.empty[(Double,Double)]

  /**
   * Decays whose data some evaluator has already produced; later jobs with these decays are sent
   * with fromFile true.
   */
  var calculated_decay = Set.empty[Double]
  /**
   * Decays one evaluator is producing right now; jobs with these decays wait until the decay-only
   * Return arrives.
   */
  var blocked_decay = Set.empty[Double]
  /**
   * Score per (decay, log2 C) for the current round only, printed as a table by print_history.
   */
  var history = Map.empty[(Double,Double), Double]
  /**
   * An immutable Set, so neighbours shared by several best points are queued once.
   */
  var job_set:Set[(Double,Double)] = Set((Dstart,logCstart))
  /**
   * A single pass over the kernels; proceed_to_next_kernel advances it and ends the run when it is
   * exhausted.
   */
  var krnlIt = kernel_set.iterator
  var krnl = ""
  
  /**
   * Example: file "data" with norm true, Dmin 0.0 and Dmax 1.0 gives "data-norm-0.0-1.0.result".
   */
  val basename = file+(if(norm) "-norm" else "")
  val outfile = basename +"-"+Dmin+"-"+Dmax+".result"
  val out = new OutputStreamWriter(new FileOutputStream(outfile),"utf-8")

  println("* Extracting labels.") 
  val extractor = new FormulaExtractor(file)

  val labels = extractor.extractLabels
  if(labels.isEmpty){
    println("!! No labels found.")
    out.write("!! File include no label description.")
    out.close
    sys.exit(1)
  }

  /**
   * One split entry per label, so dim is also the length of every allocate array.
   */
  var dim = labels.size
  var formula = Map.empty[(Int,Int),Bn]

  var allocate = Map.empty[Int, Array[Int]]
  println("* Spliting dataset for training and test.")
  val rnd = new util.Random
  /**
   * Example: ratio 3 gives threshold 0.75, and with dim 10 the offset is exactly 7 training items.
   */
  val threshold =  ratio/(ratio+1)
  val offset    =  (dim*ratio/(ratio+1)).toInt

  out.write("* Specification of experiments.\r\n")
  out.write("** Dataset file name: "+file+".kernel"+"\r\n")
  out.write("** To find optimal parameters."+"\r\n")
  out.write("*** Iteration level: "+maxLevel+"."+"\r\n")
  out.write("*** Cross validation: "+fold+" folds."+"\r\n")
  out.write("** Datasets for training and test."+"\r\n")
  // With no splitting file the split is random; otherwise the round count comes from the file.
  if(splitting==null)
    generate_new_splitting
  else
    read_splitting_from_file

  show_splitting_scheme
  // Runs inside the constructor before the actor starts, so evaluators begin work while act is not
  // yet running.
  proceed_to_next_kernel

  /**
   * For each round, every item goes to training (0) with probability threshold, then random items
   * are flipped until exactly offset are training. Example: offset 7 and 8 drawn for training
   * leads to one random 0 being turned into 1.
   */
  def generate_new_splitting{
    1 to round foreach {x =>
      var temp:List[Int] = Nil
      var trainc, testc = 0
      0 until dim foreach {i =>
        val r = rnd.nextDouble
        if(r<=threshold){
          temp = 0 :: temp
          trainc += 1
        }else{
          temp = 1 :: temp
          testc += 1
	}
      }
      // The loops below change this stored array in place through allocate(x).
      allocate += (x -> temp.toArray)

      // Random indices are retried until one holding the needed value turns up.
      if(trainc<offset){
        while(trainc<offset){
          val j = rnd.nextInt(dim)
          if(allocate(x)(j)==1){
            allocate(x)(j) = 0
            trainc += 1
            testc  -= 1
          }
	}
      }else if(trainc>offset){
        while(trainc>offset){
          val j = rnd.nextInt(dim)
          if(allocate(x)(j)==0){
            allocate(x)(j) = 1
            trainc -= 1
            testc  += 1
          }
        }
      }
    }
  }

  /**
   * Parses the format that show_splitting_scheme writes: a round header whose two counts must add
   * up to dim, followed by one line of comma-separated 0/1 values.
   */
  def read_splitting_from_file{
    println("** Reading splitting scheme from " + splitting + ".result.")
    out.write("** Read splitting scheme from "+splitting+".result."+"\r\n")

    val src = Source.fromFile(splitting+".result")
    // The lines are copied into a list first, so the iterator still works after the source is
    // closed.
    val srcIt = src.getLines.toList.iterator
    src.close

    val roundHead = """.*Round.*\((\d+)\).*\((\d+)\).*""".r
    val belonging = """([0,1]),?(.*)""".r
    var new_round, err = false
    var line = ""
    rcount = 0

    // Skips everything before the first round header, such as the specification lines.
    while(!new_round && srcIt.hasNext  ){
      line = srcIt.next
      line match{
        case roundHead(a,b) =>{
          new_round = true
          rcount += 1
          err = (a.toInt + b.toInt != dim)
        }
        case _ =>
      }
    }

    // Each pass reads the value line after a header and then the next line. Any line that is not a
    // header ends parsing, so a full result file can be reused.
    while(new_round && !err && srcIt.hasNext){
      line = srcIt.next.trim
      var temp:List[Int] = Nil
      // Each match consumes one value and its optional comma. An empty rest ends the line, and any
      // other leftover sets err.
      while({line match{
        case "" => false
        case belonging(a,rest) =>{
          temp = a.toInt :: temp
          line = rest
          true
        }
        case _ =>{
          err = true
          false
        }
      }} && !err) {}
      if(!err){
        // Values were prepended, so reverse restores file order.
        allocate += (rcount -> temp.reverse.toArray)
        if(srcIt.hasNext){
          line = srcIt.next
          line match{
            case roundHead(a,b) =>{
              new_round = true
              rcount += 1
              err = (a.toInt + b.toInt != dim)
            }
            case _ =>{
              new_round = false
            }
          }
        }else{
          new_round = false
        }
      }
    }
    // A header with no value line after it leaves new_round true and counts as a failure, as does a
    // file with no header.
    if(new_round || err || rcount == 0){
      println("!! Could't read splitting spec from file.")
      out.write("!! Couldn't read splitting spec from file.")
      out.close
      sys.exit(1)
    }else{
      // The file decides the round count, replacing the constructor argument.
      round = rcount
    }

  }
  /**
   * Prints counts to the console and writes a header plus a comma-separated value line, e.g. "***
   * Round 1: 0 = Training(7), 1 = Test(3)" then "0,0,1,...".
   */
  def show_splitting_scheme{
    1 to round foreach{ x =>
      val trainc = allocate(x).count(_ == 0)
      val testc  = allocate(x).count(_ == 1)
      println("Round "+x+": Training dataset includes "+trainc+" data.")
      println("Round "+x+": Test dataset includes "+testc+" data.") 
      out.write("*** Round "+x+": 0 = Training("+trainc+"), 1 = Test("+testc+")\r\n")
 
      val allocIt = allocate(x).iterator
      if(allocIt.hasNext) out.write(allocIt.next.toString)
      while(allocIt.hasNext) out.write(","+allocIt.next.toString)
      out.write("\r\n")
    }
  }

  /**
   * Returns carrying a four-value tuple report one scored point. Returns carrying a Double report
   * that a decay's data is ready. Any other message stops every evaluator and the manager.
   */
  def act(){
    loop{
      react {
        case Return(eval:Evaluator, (x:Double, y:Double,z:Double,name:String)) => {
          println("Complete! (D,log_2 C) = ("+x+","+y+") for "+name+" CVR = "+z+" from "+eval)
          occupied -= eval
          available += eval
	  // A negative score is treated as a libSVM failure and ends the whole run.
	  if(z < 0){
            println("!! libSVM didn't return valid answer.")
            available.foreach(_ ! Exit)
            occupied.foreach(_ ! Exit)
            out.close
            exit
          }
          update_best_parameters(x,y,z)
          history += (x,y) ->  z
	  // The next level starts only once no job is pending or running. Otherwise the freed
	  // evaluator gets another job if one is unblocked; if none is, it stays idle in available.
	  if(occupied.isEmpty && job_set.isEmpty)
            proceed_to_next_level
          else if(!job_set.isEmpty) 
            assign_job(eval)
        }
        // Unblocks the decay and hands out just one job, to the first free evaluator.
        case Return(_, x:Double) => {
          blocked_decay -= x
          calculated_decay += x
          if(!available.isEmpty)
            assign_job(available.head)
        }
        case _ => {
          println("Error")
          available.foreach(_ ! Exit)
          occupied.foreach(_ ! Exit)
          out.close
          exit
        }
      }
    }
  }
  def proceed_to_next_kernel{
    // A New state means this call came from the constructor, where the actor's exit cannot end the
    // program, so sys.exit(0) is used.
    if(!krnlIt.hasNext) { out.close; if(getState == Actor.State.New) sys.exit(0); exit }

    krnl = krnlIt.next
    println("*** Start processing kernel "+krnl+".")
    out.write("***** Kernel Type = "+krnl+"."+"\r\n")
    println("Extracting formulas for "+krnl+" from "+file+".kernel")
    // A kernel with no formulas is skipped by recursing to the next kernel.
    formula = extractor.extract(krnl)
    println(formula.size+" formulas are extracted.")
    if(formula.isEmpty) {
      println("!! No formulas found for kernel "+krnl+".")
      out.write("!! File is Empty for Kernel Type "+krnl+".\r\n")
      proceed_to_next_kernel
    }else{
      // A fresh pool of pn evaluators per kernel; the previous pool was sent Exit before this
      // call.
      available = (1 to pn).map{ x => {
          new Evaluator(this,basename,svmpath, labels, formula, krnl, fold, debug)
      }}.toSet
      available.foreach(_.start)
      count = pn
      occupied = Set.empty

      // Rounds restart from 1 for each kernel, so every kernel uses the same allocate splits.
      rcount = 0
      start_new_round
    }
  }
  /**
   * Resets all per-round search state to the centre point and the half-range steps.
   */
  def start_new_round{
    rcount += 1
    println("* Starting Round "+rcount)
    out.write("*** Round "+rcount+"\r\n")
    level = 0
    calculated_decay = Set.empty
    blocked_decay = Set.empty
    Dstep = (Dmax - Dmin)/2
    logCstep = (logCmax - logCmin)/2
    bestMeasure = 0
    bestParams  = Set.empty
    history = Map.empty
    job_set = Set((Dstart,logCstart))
    distribute_jobs
  }

  def distribute_jobs{
    if(debug){
      println("Level is " + level)
      print("Jobs are")
      job_set.foreach{case (a,b) => print(" ("+a+","+b+")")}
      println
    }
    // Stops when no evaluator is free or every remaining job's decay is blocked.
    while(!available.isEmpty && assign_job(available.head)){}
  }
  /**
   * Sends the first pending job whose decay is not blocked and reports whether one was sent.
   * Example: with 0.5 calculated and jobs at 0.25, 0.5 and 0.75, the 0.25 job goes out and blocks
   * 0.25, while the 0.5 jobs go out with fromFile true.
   */
  def assign_job(eval:Evaluator):Boolean = {
    var done = false
    val jobIt = job_set.iterator
    while(!done && jobIt.hasNext){
      val job = jobIt.next
      if(!blocked_decay.contains(job._1)){
        eval ! Eval(job._1, job._2, calculated_decay.contains(job._1),allocate(rcount),rcount)
        println("Start! (D,log_2 C) = ("+job._1+","+job._2+") to "+eval)
        available -= eval
        occupied  += eval
        job_set   -= job 
        // Blocking an uncalculated decay keeps two evaluators from producing the same decay's data
        // at once.
        if(!calculated_decay.contains(job._1)) blocked_decay += job._1
        done = true
      }
    }
    done
  }
  /**
   * A strictly higher score replaces the best set, an exactly equal score joins it, and a lower
   * one is ignored.
   */
  def update_best_parameters(decay:Double, C:Double, measure:Double){
    measure - bestMeasure match{
      case 0 => bestParams +=  ((decay, C))
      case x if x > 0 =>{
        bestMeasure = measure
        bestParams = Set((decay, C))
      }
      case _ =>
    }
  }
  /**
   * Level 0 is the centre point alone. Each later level halves the steps and adds neighbours, and
   * once level passes maxLevel the best points are tested and the round ends.
   */
  def proceed_to_next_level{
    if(debug){
      println("Largest measure = " + bestMeasure)
      print("Parameters =")
      bestParams.foreach{case (a,b) => print(" ("+a+","+b+")")}
      println
    }
    level += 1
    if(level > maxLevel){
      println("Optimal Measure = "+bestMeasure)
      print("Optimal Parameters (Decay_Factor, log_2 C) =")
      bestParams.foreach{case (a,b) => print(" ("+a+","+b+") ")}
      println
      print_history

      run_svm_predict
      if (rcount<round )
        start_new_round
      else{
        available.foreach(_ ! Exit)
        proceed_to_next_kernel
      }
    }else{
      // Step halving keeps every point strictly inside the range: with range R, the offsets R/4 +
      // R/8 + ... always stay below R/2 from the centre.
      Dstep = Dstep/2
      logCstep = logCstep/2
      bestParams.foreach(p => {
        add_jobs(p)
      })
      distribute_jobs
    }
  }

  /**
   * Queues the 3x3 neighbourhood around param at the current steps, without the centre. Example:
   * (0.5, 0) with steps 0.25 and 2 gives (0.25,-2) through (0.75,2).
   */
  def add_jobs(param : (Double,Double)){
    -1 to 1 foreach (i => {
      -1 to 1 foreach (j =>{
        job_set += ((param._1 + i*Dstep, param._2 + j*logCstep))
      })
    })
    job_set -= param
  }

  /**
   * Rows are the distinct log2 C values and columns the distinct decays, both ascending. Cells
   * with no score show "-----".
   */
  def print_history{
    val df = new DecimalFormat("00.0000")
    val Dset = history.keySet.map(x => x._1).toList.sortWith(_ < _)
    val Cset = history.keySet.map(x => x._2).toList.sortWith(_ < _)

    out.write("Search Results."+"\r\n")
    out.write("Rows: log_2 C"+"\r\n")
    out.write("Columns: Decay factor"+"\r\n")
    out.write("Cells: Cross Valudation Rate (AUC of ROC curve)"+"\r\n")

    print(" ***** ")
    out.write(" ***** ")

    Dset.foreach(d => {
      print("," + df.format(d))
    })
    println
    Dset.foreach(d => out.write("," + df.format(d)))
    out.write("\r\n")

    Cset.foreach(c => {
      print(df.format(c))
      out.write(df.format(c))
      Dset.foreach(d => {
        if(history.isDefinedAt((d,c))){
          print("," + df.format(history((d,c))))
          out.write("," + df.format(history((d,c))))
        }else{
          print(", ----- ")
          out.write(", ----- ")
        }
      })
      println
      out.write("\r\n")
    })
  }

  /**
   * For each best point, trains a libSVM model with -t 4 and C = 2^logC on the round's .train
   * file, predicts the .test file and scans the output. Each metric keeps its own best value and
   * tied parameter set, using the same rule as update_best_parameters.
   */
  def run_svm_predict{
    val df = new DecimalFormat("0.0000")
    val getAUC = """AUC\D*([\d\.]+).*""".r
    val getFscore = """F-score\D*([\d\.]+).*""".r
    val getBAC = """BAC\D*([\d\.]+).*""".r
    val getAccuracy = """Accuracy\D*([\d\.]+)%.*\((\d+)/(\d+)\).*""".r
    val getPrecision = """Precision\D*([\d\.]+)%.*\((\d+)/(\d+)\).*""".r
    val getRecall = """Recall\D*([\d\.]+)%.*\((\d+)/(\d+)\).*""".r
    var bestAUC = 0.0
    var bestParamsAUC =  Set.empty[(Double,Double)]
    var bestFscore = 0.0 
    var bestParamsFscore =  Set.empty[(Double,Double)]
    var bestBAC = 0.0
    var bestParamsBAC =  Set.empty[(Double,Double)]
    var bestAccuracy = 0.0 
    var bestParamsAccuracy =  Set.empty[(Double,Double)]

    var total = 0
    var tp = 0
    var fp = 0 
    var fn = 0 
    bestParams.foreach {case (decay, logC) =>
      val filename = basename+"-"+krnl+"-"+df.format(decay)
      // Example: basename "data", kernel "k", decay 0.5, logC -2 and round 1 give
      // "data-k-0.5000-1.train" and "data-k-0.5000--2.0000-1.model". The trailing space is
      // harmless because split drops trailing empty strings.
      val svm_train = svmpath+"svm-train -t 4 -c "+scala.math.pow(2,logC)+" "+filename+"-"+rcount+".train "+
                 filename+"-"+df.format(logC)+"-"+rcount+".model "
      val svm_predict = svmpath+"svm-predict "+filename+"-"+rcount+".test "+filename+"-"+
                 df.format(logC)+"-"+rcount+".model "+filename+"-"+df.format(logC)+"-"+rcount+".predict" 

      exec(svm_train)
      val outputs = exec(svm_predict)
      outputs.foreach{ l => {l match{
        case getAUC(v) =>{ v.toDouble - bestAUC match {
          case 0 => bestParamsAUC += ((decay, logC))
          case x if x > 0 =>{
            bestAUC = v.toDouble
            bestParamsAUC =  Set((decay, logC))
          }
          case _ => 
        }}
        case getFscore(v) => {v.toDouble - bestFscore match {
          case 0 => bestParamsFscore += ((decay, logC))
          case x if x > 0 =>{
            bestFscore = v.toDouble
            bestParamsFscore =  Set((decay, logC))
          }
          case _ => 
        }}
        case getBAC(v) => {v.toDouble - bestBAC match {
          case 0 => bestParamsBAC += ((decay, logC))
          case x if x > 0 =>{
            bestBAC = v.toDouble
            bestParamsBAC =  Set((decay, logC))
          }
          case _ => 
        }}
        case getAccuracy(a,c,t) => {
          total = t.toInt
          a.toDouble - bestAccuracy match {
            case 0 => bestParamsAccuracy += ((decay, logC))
            case x if x > 0 =>{
              bestAccuracy = a.toDouble 
              bestParamsAccuracy =  Set((decay, logC))
            }
            case _ => 
          }
        } 
        // A Precision line gives correct and predicted-positive counts, i.e. tp and fp; a Recall
        // line gives tp and its actual-positive total, i.e. fn.
        case getPrecision(a,c,t) => {
          tp = c.toInt
          fp = t.toInt - c.toInt
	}
        case getRecall(a,c,t) => {
          tp = c.toInt
          fn = t.toInt - c.toInt
	}
        case _ =>
      }}}

      out.write("For (Decay factor, log_2 C) = ("+decay+","+logC+")"+"\r\n")
      out.write("Rows: Truth."+"\r\n")
      out.write("Columns: Prediction."+"\r\n")
      out.write("Cells: Frequency."+"\r\n")
      out.write("**,+1,-1"+"\r\n")
      out.write("+1,"+tp+","+fn+"\r\n")
      // True negatives are the Accuracy line's total minus the other three cells.
      out.write("-1,"+fp+","+(total-tp-fn-fp)+"\r\n")
    }
    println("Test results for "+ krnl)
    out.write("Test Results." + "\r\n")
    println("Best AUC = "+bestAUC)
    out.write("Best AUC = "+bestAUC+"\r\n")
    print("Optimal parameters =")
    out.write("Optimal Params (Decay factor, log_2 C) = ")
    bestParamsAUC.foreach{case (a,b) => {
      print(" ("+a+","+b+")")
      out.write(" ("+a+","+b+")")
    }}
    println
    out.write("\r\n")
    println("Best F-score = "+bestFscore)
    out.write("Best F-score = "+bestFscore+"\r\n")
    print("Optimal parameters =")
    out.write("Optimal Params (Decay factor, log_2 C) = ")
    bestParamsFscore.foreach{case (a,b) => {
      print(" ("+a+","+b+")")
      out.write(" ("+a+","+b+")")
    }}
    println
    out.write("\r\n")
    println("Best Ballanced Accuracy = "+bestBAC)
    out.write("Best Ballanced Accuracy = "+bestBAC+"\r\n")
    print("Optimal parameters =")
    out.write("Optimal Params (Decay factor, log_2 C) = ")
    bestParamsBAC.foreach{case (a,b) => {
      print(" ("+a+","+b+")")
      out.write(" ("+a+","+b+")")
    }}
    println
    out.write("\r\n")
    println("Best Accuracy = "+bestAccuracy+"%")
    out.write("Best Accuracy = "+bestAccuracy+"%"+"\r\n")
    print("Optimal parameters =")
    out.write("Optimal Params (Decay factor, log_2 C) = ")
    bestParamsAccuracy.foreach{case (a,b) => {
      print(" ("+a+","+b+")")
      out.write(" ("+a+","+b+")")
    }}
    println
    out.write("\r\n")
  }

  /**
   * Returns the first integer, with an optional minus sign, found in x. Example: "abc -12x" gives
   * -12, and a string with no digits gives 0.
   */
  def conv2int(x:String):Int = {
    val pttn = """[^\d-]*(-?\d+).*""".r
    x match{
      case pttn(v) => v.toInt
      case _ => 0
    }
  }

  /**
   * Runs without a shell, splitting the command on whitespace; returns stdout lines in order. If
   * launch fails, the run ends as on an invalid libSVM answer.
   */
  def exec(command:String):List[String] = {
    // Held outside getResult so that the finally block can wait for the process once its output is
    // read.
    var p:Process = null
    def getResult(command:String):Option[BufferedReader] = {
      try{  
        // Standard error is discarded and standard input is closed at once.
        p = new ProcessBuilder(command.split("\\s+"): _*).redirectError(ProcessBuilder.Redirect.DISCARD).start
        p.getOutputStream.close
        Some(new BufferedReader(new InputStreamReader(p.getInputStream)))
      }catch{
        case _:Throwable => None
      }
    }
    getResult(command) match{
      case Some(br) =>{
        def read(br:BufferedReader, list:List[String]):List[String] = {
          br.readLine match{
            case null => list
            case x    => read(br, x::list) 
          }
        }
        // Lines are prepended while reading, then reversed into output order.
        try read(br,Nil).reverse finally { br.close; p.waitFor }
      }
      case None => {
        println("!! Executing "+command+" failed.")
        available.foreach(_ ! Exit)
        out.close
        exit
      }
    }
  }
}
