import scala.actors.Actor
import scala.util.matching.Regex
import java.io._
import java.text.DecimalFormat
import scala.collection.mutable.Map

class Evaluator(val manager:Actor, val file:String, val svmpath:String
		, val labels:Map[Int,String], val formula:Map[(Int,Int),Bn]
		, val krnl:String, val fold:Int, val debug:Boolean) extends Actor {

	var decay
		:Double // decay factor
		= 0.0

	var logC			// penalty parameter for SVM in log scale
		:Double
		= 0.0

	var fromFile // if table has already been generated
		:Boolean = false

	var allocate 
		:Array[Int] // allocation of data to different folds
		= Array[Int]()

	var rcount // repeat count
		:Int = 0

	var measure	// cross validation result
		:Double
		= 0.0

	val df : DecimalFormat = new DecimalFormat("0.0000")

	def act () {
		loop {
		react {
			case Eval(decay:Double, logC:Double, fromFile:Boolean, allocate:Array[Int], rcount:Int) => {
				this.decay = decay
				this.logC = logC
				this.fromFile = fromFile
				this.allocate = allocate
				this.rcount = rcount
				calculate_measure
				manager ! Return(this, (decay, logC, measure, krnl))
			}

			case Exit => {
				exit()
			}

			case _ => {
				exit()
			}
		}
		}
	}

	def calculate_measure {
		// For example, file "d", krnl "k" and decay 0.5 give "d-k-0.5000". The training file then
		// adds "-" + rcount + ".train".
		val filename:String = file + "-" + krnl + "-" + df.format(decay)
		val find_measure = new Regex("Cross\\D*(([\\d\\.]+)%)?.*")

		// cross validation
		val svm_train = svmpath + "svm-train -t 4 -v " + fold + " -c " + scala.math.pow(2, logC) + " " + filename + "-" + rcount + ".train"
		// if svm table hasn't been generated yet
		if(!fromFile) {
			val maker = new TableMaker(formula, labels, decay, 0.0, filename, allocate, rcount)
			maker.generate
			// Sent before training, so the manager learns that this decay's table now exists.
			manager ! Return(this, decay)
		}
		val output = exec(svm_train)
		// -1 means no result line was found. The last matching line wins.
		measure = -1
		for(line <- output) {
			line match {
				case find_measure(_,g) => measure = g.toDouble
				case _ => {}
			}
		}

		// Printing the raw output shows why no percentage was parsed.
		if(measure < 0) {
			output.foreach(println)
		}
	}

	/**
	 * Only stdout is read; stderr is discarded. If the process cannot start, the result is Nil.
	 */
	def exec (command:String):List[String] = {
		var p:Process = null
		def getResult ():Option[BufferedReader] = {
			try {
				p = new ProcessBuilder(command.split("\\s+"): _*).redirectError(ProcessBuilder.Redirect.DISCARD).start()
				p.getOutputStream().close()
				Some(new BufferedReader(new InputStreamReader(p.getInputStream())))
			} catch {
				case _ => None
			}
		}

		getResult() match {
			case Some(br) => {
				// collects the lines in reverse order
				def read (list:List[String]):List[String] = br.readLine() match {
					case null => list
					case l => read(l :: list)
				}
				// Lines were prepended, so reversing restores the output order.
				try read(Nil).reverse finally { br.close(); p.waitFor() }
			}
			case _ => {
				if(debug) {
					println("Executing " + command + " failed.")
				}
				Nil
			}
		}
	}
}
