/*
 * Runs as an actor that computes kernel values over pairs of node blocks, splitting each cell's
 * work across parallel_n CellCalculator actors and gathering their Return messages. Block pairs
 * are visited with the y block never earlier than the x block, and within a pair every x scope
 * entry meets every y scope entry as one cell. The constructor sets up the first block pair and
 * sends out the first cell before act runs, so early replies wait in the mailbox. Finished cells
 * are filed into eval_db by ordered signature pair, and each finished block pair is written to out
 * for krnlWrite before eval_db is emptied.
 */
import java.io._
import scala.actors.Actor

// Calculates kernel values for all kernels over all cells
class DivCompManager(
	// organizer actor
	val orgzr:Organizer,
	// table: node index -> vertex
	val db:scala.collection.mutable.Map[Int,Option[Vertex]], 
	// tree structure: node index -> set of nodes
	val str:List[(Int,Set[RefNode])], 
	// list of kernels used
	val krnList:List[(RefNode,RefNode)=>Bn], 
	// kernel function naming
	val fncName:scala.collection.mutable.Map[(RefNode,RefNode)=>Bn,String], 
	// generic kernel function for evaluation 
	val eval:((RefNode,RefNode)=>Bn,RefNode,RefNode)=>Bn, 
	// table: (signature, signature) -> (kernel, node, node) -> kernel value
	val eval_db:scala.collection.mutable.Map[ (Signature,Signature),scala.collection.mutable.Map[((RefNode,RefNode)=>Bn,RefNode,RefNode),Bn] ], 
	// number of parallel calculation of kernel value
	val parallel_n:Int,
	// divide the scope of calculation into <xrng> or <xscope, yscope>
	// xscope = common scope + xscope, yscope = common scope + yscope
	val blocks:List[(List[Int],List[(Int,Set[RefNode])])],
	// list of kernels that output the data 
	val krnlWrite:List[(RefNode,RefNode)=>Bn], 
	// output stream object
	val out:OutputStreamWriter,
	// log stream object
	val log:Option[OutputStreamWriter], 
	// debug mode flag
	val debug:Boolean, 
	// quiet mode flag: suppresses progress output
	val quiet:Boolean
) extends Actor {
	
	/**
	 * Results for the current cell, accumulated until every calculator has replied.
	 */
	var buffer:List[(((RefNode,RefNode)=>Bn,RefNode,RefNode),Bn)] = List()
	
	var calculators:List[CellCalculator] = List()
	for (i <- (1 to parallel_n)) {
		val calculator = new CellCalculator(this,krnList)
		calculator.start
		calculators = calculator::calculators
	}
	
	/**
	 * Number of replies still outstanding for the current cell.
	 */
	var count = parallel_n
	var xrngIt = blocks.iterator
	var xrange = xrngIt.next
	var yrngIt = blocks.iterator
	var yrange = yrngIt.next
	var xscope:List[(Int,Set[RefNode],Set[RefNode])] = null
	var yscope:List[(Int,Set[RefNode],Set[RefNode])] = null
	var cell_n = 0
	var cell_count = 0
	var x:(Int,Set[RefNode],Set[RefNode]) = null
	var y:(Int,Set[RefNode],Set[RefNode]) = null
	var xIt:Iterator[(Int,Set[RefNode],Set[RefNode])] = null 
	var yIt:Iterator[(Int,Set[RefNode],Set[RefNode])] = null 
	
	def determine_xscope_and_yscope = {
		xscope = List()
		yscope = List()
		(xrange._2 zip yrange._2).foreach{ tpl =>
			val xtmp = tpl._1._2
			val ytmp = tpl._2._2
			val common = xtmp intersect ytmp
			// Empty sets are skipped; each entry holds (index, shared nodes, own nodes minus
			// shared).
			if (!xtmp.isEmpty) xscope = (tpl._1._1,common,xtmp -- common)::xscope
			if (!ytmp.isEmpty) yscope = (tpl._1._1,common,ytmp -- common)::yscope
		}
		xscope = xscope.reverse
		yscope = yscope.reverse
		xIt = xscope.iterator
		// next throws NoSuchElementException if either scope ended up empty, so each block pair
		// needs a non-empty entry on both sides.
		x = xIt.next
		yIt = yscope.iterator
		y = yIt.next
		if (!quiet) {
			cell_n = xscope.size * yscope.size
			cell_count = 0
			val xcn = xscope.foldLeft(0)( (i,t) => i+t._2.size )
			val ycn = yscope.foldLeft(0)( (i,t) => i+t._2.size )
			val xpn = xscope.foldLeft(0)( (i,t) => i+t._3.size )
			val ypn = yscope.foldLeft(0)( (i,t) => i+t._3.size )
			print("*** Calculating kernel values for [")
			print(xrange._1.min+".."+xrange._1.max+"]("+xcn+"+"+xpn+"="+(xcn+xpn)+") x ")
			println("["+yrange._1.min+".."+yrange._1.max+"]("+ycn+"+"+ypn+"="+(ycn+ypn)+")")
			print("***** Progress: # of cells completed / "+cell_n+" : ")
		}
	}
	determine_xscope_and_yscope
	
	def move_to_next_cell = {
		if (!quiet) {
			cell_count = cell_count + 1
			if (cell_count % 10 == 0) print(cell_count+" ")
		}
		// Work is split evenly with the remainder going to the last calculator, e.g. 10 nodes and
		// parallel_n 3 give 3, 3 and 4; parallel_n must be at least 1 or init fails.
		val cn = x._2.size / parallel_n
		var ctmp = x._2
		val pn = x._3.size / parallel_n
		var ptmp = x._3
		calculators.init.foreach{ calculator => 
			val (x2,tmp2) = ctmp.splitAt(cn)
			ctmp = tmp2
			val (x3,tmp3) = ptmp.splitAt(pn)
			ptmp = tmp3
			calculator ! Calculate((x._1,x2,x3),y) 
		}
		calculators.last ! Calculate((x._1,ctmp,ptmp),y)
		// Each calculator replies once per cell, so a new cell expects parallel_n replies.
		count = parallel_n
	}
	
	move_to_next_cell
	
	def act = {
		loop {
			react {
				case Return(actor:Actor,r:List[(((RefNode,RefNode)=>Bn,RefNode,RefNode),Bn)]) => 
					store_returned_result_to_buffer(r)
					if ( current_cell_not_finished_yet ) { 
						// wait for remaining results
						wait_for_remaining_results_from_cell_calculators
						
					} else {
						// current_cell_finished
						store_buffered_data_to_database_then_clear_buffer
						// Cells advance with y as the inner loop and x as the outer loop.
						if ( next_cell_exists_in_current_box ) {
							move_to_next_cell
							
						} else {
							write_kernel_values_of_current_box
							if ( next_box_exists ) {
								move_to_first_cell_of_next_box
								
							} else {
								complete_mission
								
							}
						}
					}
			}
		}
	}
	
	def store_returned_result_to_buffer(r:List[(((RefNode,RefNode)=>Bn,RefNode,RefNode),Bn)]) {
		count = count - 1
		buffer = r:::buffer
	}
	
	def current_cell_not_finished_yet = count > 0
	
	def wait_for_remaining_results_from_cell_calculators {}
	
	def store_buffered_data_to_database_then_clear_buffer {
		buffer.foreach{ tpl =>	// tpl : ((k,r1,r2),v)
			var r1 = tpl._1._2
			var r2 = tpl._1._3
			// Orders the pair so the smaller signature comes first, making (a,b) and (b,a) share
			// one key.
			if (r2.signature < r1.signature) {
				val tmp = r1
				r1 = r2
				r2 = tmp
			}
			val s1 = r1.signature
			val s2 = r2.signature
			// The inner map is created on first use of a signature pair.
			if (!eval_db.isDefinedAt((s1,s2))) eval_db += ((s1,s2)->scala.collection.mutable.Map())
			eval_db((s1,s2)) += ((tpl._1._1,r1,r2)->tpl._2)
		}
		buffer = List()
	}
	
	def next_cell_exists_in_current_box = {
		if (yIt.hasNext) {
			y = yIt.next
			true
		} else if (xIt.hasNext) {
			x = xIt.next
			yIt = yscope.iterator
			y = yIt.next
			true
		} else {
			false
		}
	}
	
	def next_box_exists = {
		if (yrngIt.hasNext) {
			yrange = yrngIt.next
			determine_xscope_and_yscope
			true
		} else if (xrngIt.hasNext) {
			xrange = xrngIt.next
			// y restarts at the block equal to the new x block, so only block pairs with y at or
			// after x are computed.
			yrngIt = blocks.dropWhile(_ != xrange).iterator
			yrange = yrngIt.next
			determine_xscope_and_yscope
			true
		} else {
			false
		}
	}
	
	def writing_finishes = {
		count = count - 1
		if (count == 0) true
		else false
	}
	
	def write_kernel_values_of_current_box {
		if (!quiet) {
			val db_size = eval_db.foldLeft(0){ (i,t) => i + t._2.size }
			println("\n******* Total number of kernel values calculated = "+db_size)
			println("***** Outputing")
		}
		krnlWrite.foreach{ k =>
			// One section per output kernel, with one line per sorted x index listing "j:value"
			// for each sorted y index.
			out.write("*** "+fncName(k)+": ["+xrange._1.min+","+xrange._1.max+"]x["+yrange._1.min+","+yrange._1.max+"]\r\n")
			xrange._1.sortWith(_<_).foreach{ i => 
				var s = i+": "
				yrange._1.sortWith(_<_).foreach{ j => 
					// Throws if the db entry is None or has no children.
					val r1 = db(i).get.children.head.refAsTree
					val r2 = db(j).get.children.head.refAsTree
					s = s+(j+":"+eval(k,r1,r2)+" ")
				}
				out.write(s+"\r\n")
			}
		}
		// Empties the value table after output, so each block pair starts with no stored values.
		eval_db.keySet.foreach{ k => eval_db.remove(k) }
		System.gc
	}
	
	def move_to_first_cell_of_next_box {
		// next_box_exists has already reset x and y, so only the dispatch is left.
		move_to_next_cell
	}
	
	def complete_mission {
		// Tells the organizer, stops every calculator, then ends this actor.
		orgzr ! new Finish(this)
		calculators.foreach{ _ ! Exit }
		exit
	}
}
