/*
 * Actor that turns a file of labelled trees into kernel values between every pair of trees.
 * prepare drives the whole run: it reads and labels the input lines, has TParser parse them into
 * db and refs, groups every substructure by size into str, and optionally writes statistics. It
 * then cuts the trees into consecutive blocks whose structure count stays within limit. Last, it
 * either computes every pair itself in naive mode or starts a DivCompManager with the blocks. The
 * output files are opened in the constructor, and act waits for a Finish message before it closes
 * them.
 */
import scala.actors.Actor
import scala.util.matching.Regex
import scala.collection.mutable.{ListBuffer, Map}
import java.text.SimpleDateFormat
import java.util.Date
import java.io._

class Organizer(	val filename:String, var outfile:String, val limit:Int, val pn:Int, 
									val eval:Function3[(RefNode,RefNode)=>Bn,RefNode,RefNode,Bn],
									val eval_db:scala.collection.mutable.Map[Tuple2[Signature,Signature],scala.collection.mutable.Map[Tuple3[Function2[RefNode,RefNode,Bn],RefNode,RefNode],Bn]],
									val krnList:List[(RefNode,RefNode)=>Bn],   val krnlName:Map[(RefNode,RefNode)=>Bn,String], val krnlWrite:List[(RefNode,RefNode)=>Bn], 
									val cubic:Boolean, val logSwitch:Boolean, val statSwitch:Boolean, val debug:Boolean, val quiet:Boolean, val naive:Boolean ) extends Actor{ 

  /**
   * The greedy group ends at the last dot that is followed only by letters, so "data/trees.txt"
   * gives n = "data/trees" and e = "txt"; a filename that does not match throws MatchError while
   * the object is built.
   */
  val name_ext  = new Regex("(.*)\\.([a-zA-Z]*)")
  val name_ext(n, e) = filename
  val strt = new Date()
  /**
   * Gives a suffix that starts with a dash and holds dash-separated year, month, day, hour and
   * minute; when outfile is null it is appended to n.
   */
  val date_format = new SimpleDateFormat("-yyyy'-'MM'-'dd'-'HH'-'mm")
  
  /** 
   * Output file names
   */ 
  if ( outfile == null ) outfile = n + date_format.format(strt)
  /**
   * Opened at construction so that prepare_source_list can write the label section before any
   * kernel values follow.
   */
  val out = new OutputStreamWriter(new FileOutputStream(outfile+".kernel"), "utf-8") 
  /**
   * Is Some only when logSwitch is set, and every log.get call below is guarded by that switch.
   */
  var log:Option[OutputStreamWriter] = None
  if ( logSwitch ) {
  	log = Some(new OutputStreamWriter(new FileOutputStream(outfile+".log"), "utf-8") )
  	log.get.write("Program started at " + date_format.format(strt) + "\r\n")
  	log.get.write("Working on " + filename + ".\r\n")

  	log.get.write("To calculate the following " + krnList.size + " kernels\r\n")
  	  // foldLeft is used only as a 1-based counter for numbering the kernel names; its result is
  	  // dropped.
  	  krnList.foldLeft(1) {
  	    (x,y) => 
  	    log.get.write(x + ". " + krnlName(y) + "\r\n")
  	    x+1
  	  } 
  	log.get.write("To output the following " + krnlWrite.size + " kernels\r\n")
  	  krnlWrite.foldLeft(1) {
  	    (x,y) => 
  	    log.get.write(x + ". " + krnlName(y) + "\r\n")
  	    x+1
  	  }
  	log.get.write("Parallelism = "+pn+"\r\n")
  }
  /**
   * Stays null unless statSwitch is set; output_statistics, the only writer, runs only under the
   * same switch.
   */
  var stat:OutputStreamWriter = null
  if ( statSwitch )
    stat = new OutputStreamWriter(new FileOutputStream(outfile+".stat"), "utf-8") 
  
  /** 
   * Data structures for parsing
   */ 
  var refs = Map[Int,List[RefNode]]()
  /**
   * Keyed by the 0-based input line index; a None value marks a line that failed to parse.
   */
  val db = Map[Int, Option[Vertex]]()
 
  /** 
   * Data structures for organizing jobs 
   */ 
  var str:List[Tuple2[Int, Set[RefNode]]] = Nil
  /**
   * Each block pairs a run of consecutive tree indices with, for each structure size, the
   * structures referenced by at least one tree in that run.
   */
  var blocks:List[(List[Int],List[Tuple2[Int, Set[RefNode]]])] = Nil
  
  /**
   * Timing starts when the actor begins running, not when prepare starts. When Finish arrives,
   * elapsed milliseconds are split into minutes, seconds and milliseconds (125300 gives 2 min 5
   * sec 300 msec). Then the kernel and log files are closed and exit ends the actor.
   */
  def act = {
    val strt = System.currentTimeMillis
    loop {
      react {
      	case Finish(actor:Actor) => {
      		val stop = System.currentTimeMillis
  				print("*** Calculating kernel values took ")
  				print((stop-strt)/60000 + " min ")
  				print((stop-strt)/1000%60 + " sec ")
  				println((stop-strt)%1000 + " msec.")      		
  				out.close
  				if ( logSwitch )  {
  				  log.get.write("Calculating kernel values took ")
      		  log.get.write((stop-strt)/60000 + " min ")
  				  log.get.write((stop-strt)/1000%60 + " sec ")
  				  log.get.write((stop-strt)%1000 + " msec.\r\n")
  				  log.get.close
  				}
      		exit
      	}  
      }
    }
  }

  
  /**
   * Returns false if any line failed to parse; in that case nothing is extracted, partitioned or
   * computed. The steps must run in this order: extraction needs refs, partitioning needs str, and
   * computation needs the blocks.
   */
  def prepare:Boolean = {
    val src = prepare_source_list
    var state = true
    
    /*****  Parse *****/
    println("* Parsing trees.")
    val parser = new TParser(src,refs,db,cubic)
    val strt = System.currentTimeMillis
    // db is empty before this call, so its size afterwards counts the parsed lines, including
    // failed ones.
    parser.parse
    println("*** " + db.size + " trees have been parsed.")
    
    db foreach {tpl =>
      if ( tpl._2 == None ) {
        // Keys are 0-based, so one is added to report the 1-based file line.
        println("*** Found error at line "+(tpl._1+1))
        state = false
      }
    }
    
    if ( state ) {
      /*****  Extract  *****/
	    println("* Extracting structures.")
	    str = extract_structures
	    // refs is dropped after extraction, so extract_structures cannot run a second time on this
	    // object.
	    refs = null 
	    println("*** Parsing and structure extraction took " + (System.currentTimeMillis-strt) + " msec.")
	    if ( logSwitch ) log.get.write("Parsing and structure extraction took " + (System.currentTimeMillis-strt) + " msec.\r\n")
	    if ( debug ) print_extracted_structures
	    // Sums the set sizes over all size groups to give the total number of distinct structures.
	    val str_n = str.foldLeft(0){(i,t) => i+t._2.size}
	    println("*** " + str_n + " structures have been successfully extracted.")
	    
	    /*****  Output some statistic data  *****/
	    if ( statSwitch ) {
	      println("* Collecting statistic data.")
	      output_statistics
	    }

    	/*****  Load Balancing  *****/
	    println("* Partitioning the input trees.")
	    blocks = find_optimal_partition
	    println("*** Upper-limit of # of structures involved in each block is " + limit +".")
	    println("*** Optimal partition consists of " + blocks.size + " blocks.")
	    print("***** ")
	    // Prints each block's first and last tree index and its structure total, for example
	    // [0..9](412).
	    blocks foreach { x => print("["+x._1.min+".."+x._1.max+"]("); print(x._2.foldLeft(0){(i,t)=>i+t._2.size} + ") ")}
	    println(".")
	    if ( logSwitch )  print_blocks
	    if ( debug ) show_detail_of_blocks
	    
	    /*****  Calculation  *****/
	    println("* Compting kernel values.")
	    if ( naive ) 
	    	write_kernel_values_in_naive_mode
	    else {
	    	val dcpmgr = new DivCompManager(this, db, str, krnList, krnlName, eval, eval_db, pn, blocks, krnlWrite, out, log, debug, quiet)
	    	dcpmgr.start
	    }
    }
    state
  }
  
  /**
   * For each kernel in krnlWrite, writes a header and then one line per tree i holding "j:value"
   * for every tree j, so 3 trees give 3 lines of 3 entries each. Both orders of each pair are
   * computed.
   */
  def write_kernel_values_in_naive_mode = {
    println("\n******* Total number of kernel values precalculated = 0, This is Naive Mode.")
    println("***** Outputing")
  	val strt = System.currentTimeMillis   
  	
    krnlWrite foreach { k =>
      out.write("*** " + krnlName(k) +"\r\n")
    	for ( i <- 0 until db.size ) {
    		var s = i + ": "
    		for ( j <- 0 until db.size ) {
    			// Each kernel is evaluated on the first child of the parsed root, viewed as a
    			// tree.
    			val r1 = db(i).get.children.head.refAsTree
    			val r2 = db(j).get.children.head.refAsTree
    			s += j + ":" + eval(k,r1, r2) + " " 
    			// Clears every cached entry in eval_db after each pair, so no value is reused
    			// between pairs, and then asks for garbage collection.
    			eval_db.keySet foreach { t => eval_db.remove(t) }
    			System.gc
    		}
    		out.write(s+"\r\n")
    	} 		      
    }
		val stop = System.currentTimeMillis
		print("*** Calculating kernel values took ")
		print((stop-strt)/60000 + " min ")
		print((stop-strt)/1000%60 + " sec ")
		println((stop-strt)%1000 + " msec.")
		out.close
		if ( logSwitch ) {
			log.get.write("Calculating kernel values took ")
  		log.get.write((stop-strt)/60000 + " min ")
			log.get.write((stop-strt)/1000%60 + " sec ")
			log.get.write((stop-strt)%1000 + " msec.\r\n")
			log.get.close
		}  
  }
  
  /**
   * Parse the input file
   */
  def prepare_source_list:List[Tuple2[Int, String]] = {
    /*****  Read the file  *****/
    val source = scala.io.Source.fromFile(filename)
    // Every line is read into memory before the file is closed, and each line becomes one input
    // tree.
    val srcList = source.getLines.toList 
    source.close

    /*****  Separate each line into label and tree  *****/
    var temp:List[Tuple2[Int,String]] = Nil
    // The label is the leading non-blank text before a colon: "pos1 : (S a)" gives label "pos1"
    // and tree "(S a)". A line with no colon throws MatchError.
    val label_tree = new Regex("(\\S*)\\s*:\\s*(.*)")
    out.write("*** Labels\r\n")
    var count = 0
    srcList foreach { line => 
      val label_tree(l,t) = line 
      // Labels are written as "index:label" under the Labels header, and the index matches the db
      // key.
      out.write(count+":"+l+"\r\n") 
	    temp ::= ((count, t))
	    count = count + 1
    }
    // Prepending reverses the order, so it is reversed again to restore file order.
    temp.reverse
  }
    
  /**
   * Extract structures from input trees
   */
  def extract_structures:List[Tuple2[Int, Set[RefNode]]] = {
    /*****  variables to keep the extracted structure temporarily *****/
    val temp = Map[Int,ListBuffer[RefNode]]()
    
    /*****  go top-down *****/
    refs foreach { x =>
      // Every node reachable through next from each root is gathered into a bucket for its size;
      // the Set built later drops duplicate nodes.
      x._2 foreach { y =>
        extract_from_root(y) foreach { z =>
          if ( temp isDefinedAt z.size )  temp(z.size) += z
          else  temp += (z.size -> ListBuffer(z)) 
        } 
      }
    }
    /*****  List-ize and sort it  *****/
    temp.toList.map({x=>(x._1,x._2.toSet)}).sortWith({(t,t1)=>t._1<t1._1})
  }
  
  /**
   * Auxiliary function for structure extraction
   */
  def extract_from_root(x:RefNode):List[RefNode] = {
    // Collects x and, depth first, every node reachable through next; the next links must not loop
    // back, or the recursion never ends.
    var temp = List(x)
    x.next foreach { y =>
      temp = extract_from_root(y) ::: temp  
    }
    temp
  }
  
  /**
   * Find partition minimizing # of blocks
   */
  def find_optimal_partition:List[Tuple2[List[Int],List[Tuple2[Int, Set[RefNode]]]]] = {
    // A greedy window bottom..top moves over the tree indices. Its load is the number of
    // structures referenced by at least one tree inside it. The window is widened while the load
    // stays within limit and cut back if it goes over; each final window becomes a block.
    var temp:List[Tuple2[List[Int],List[Tuple2[Int, Set[RefNode]]]]] = Nil
    var current:List[Tuple2[Int, Set[RefNode]]] = Nil
    var bottom = 0
    var top = 0
    var skip = 0
    
    // Shrinks top until the load fits or the window holds a single tree; one tree that is already
    // over limit still forms a block of its own.
    def go_backward_by_one_until_condition_satisfied:Unit = 
      while ( current.foldLeft(0){(i,t)=>i+t._2.size} > limit && bottom < top ) {
        top = top - 1
        current = Nil
        str foreach { x => 
          val tempSet = x._2.filter{node => !node.referencedFrom.intersect((bottom to top).toSet).isEmpty}
          current ::= (x._1 -> tempSet)
        }
      }
    def go_forward_by_one_while_condition_satisfied:Unit = {
      var prev:List[Tuple2[Int, Set[RefNode]]] = Nil
      // Stops at the last tree; if the last step went over limit, top is moved back one and the
      // previous load, which fitted, is restored.
      while (current.foldLeft(0){(i,t)=>i+t._2.size} <= limit && top != db.size-1) {
        top = top + 1
        prev = current
        current = Nil
        str foreach { x => 
          val tempSet = x._2.filter{node => !node.referencedFrom.intersect((bottom to top).toSet).isEmpty}
          current ::= (x._1 -> tempSet)
        }
      }
      if ( current.foldLeft(0){(i,t)=>i+t._2.size} > limit ) {
        top = top - 1
        current = prev    
      }
    }

    while ( bottom < db.size ) {
      current = Nil
      str foreach { x => 
        // A structure belongs to the window when its referencedFrom shares any index with
        // bottom..top. The list is built in reverse of str, which the reverse below undoes.
        val tempSet = x._2.filter{node => !node.referencedFrom.intersect((bottom to top).toSet).isEmpty}
        current ::= (x._1 -> tempSet)
      }
      if ( current.foldLeft(0){(i,t)=>i+t._2.size} > limit) go_backward_by_one_until_condition_satisfied else go_forward_by_one_while_condition_satisfied
      
      temp ::= ((bottom to top).toList -> current.reverse)
      print(top + " ")
      // skip is a running half-average of block widths, used to guess the next top. If the first
      // block is 0..9, skip is (0+9)/2 = 4, so the next guess is 10..14; if that block ends at 17,
      // skip becomes (4+7)/2 = 5.
      skip = (skip + top - bottom)/2
      bottom = top + 1     
      top = if ( bottom+skip < db.size ) bottom + skip else db.size-1
    } 
    println
    temp.reverse
  }

  /** 
   * Statistic data output 
   */ 
  def output_statistics:Unit = {
    stat.write("Statistics for " + filename + "\r\n")
    stat.write("* # of input trees: "+db.size+"\r\n")
    stat.write("* # of structures extracted: "+ str.foldLeft(0){(i,t)=>i+t._2.size} + "\r\n")
    
    /*****  Statistic data 1  *****/
    var freq = scala.collection.mutable.Map[Tuple2[Int,Int],Int]()
    stat.write("* Histogram 1\r\n")
    stat.write("*** Row: Size of input trees\r\n")
    stat.write("*** Column: Height pf input trees\r\n")
    stat.write("*** Value: # of input trees \r\n")
    println("*** Histogram 1")
    db foreach{ x =>
      val root = x._2.get.children.head
      // Counts input trees by the size and height of the root's first child.
      if ( freq isDefinedAt ((root.size,root.height)) ) freq((root.size,root.height)) = freq((root.size,root.height))+1
      else freq += ((root.size,root.height) -> 1)
    } 
    // The largest input-tree size and height set the rows and columns of every later table; this
    // needs at least one parsed tree.
    val smax = freq.keySet.map(_._1).max
    val hmax = freq.keySet.map(_._2).max
    print_table(freq, (1 to smax).toList, (1 to hmax).toList)
    
    /*****  Statistic data 2  *****/
    stat.write("* Histogram 2\r\n")
    stat.write("*** Row: Size of structures extracted\r\n")
    stat.write("*** Column: Height of structures extracted\r\n")
    stat.write("*** Value: # of structures extracted \r\n")
    println("*** Histogram 2")
    freq = scala.collection.mutable.Map[Tuple2[Int,Int],Int]()
    str foreach{ x =>
      for ( h <- 1 to hmax) {
        freq +=((x._1,h) -> x._2.filter{_.height == h}.size)
      }
    } 
    print_table(freq, (1 to smax).toList, (1 to hmax).toList)
    
    
    /*****  Statistic data 3  *****/
    stat.write("* Histogram 3\r\n")
    stat.write("*** Row: Size of structures extracted\r\n")
    stat.write("*** Column: Height of structures extracted\r\n")
    stat.write("*** Value: Total # of input trees including structures  \r\n")
    println("*** Histogram 3")
    freq = scala.collection.mutable.Map[Tuple2[Int,Int],Int]()
    str foreach{ x =>
      for ( h <- 1 to hmax) {
        // Rather than counting structures, sums how many input trees reference each structure.
        freq +=((x._1,h) -> x._2.filter{_.height == h}.foldLeft(0){(i,t) => i+t.referencedFrom.size})
      }
    } 
    print_table(freq, (1 to smax).toList, (1 to hmax).toList)
    
    /*****  Statistic data 4  *****/
    var skip = 1 
    // Tables 4 and 5 sample every skip-th tree: 105 trees give skip 5, so the rows are 0, 5, …,
    // 100.
    if ( db.size > 20 ) skip = db.size/20
    stat.write("* Histogram 4\r\n")
    stat.write("*** Row: Index of input trees\r\n")
    stat.write("*** Column: Size of structures extracted\r\n")
    stat.write("*** Value: # of structures in the input tree\r\n")
    println("*** Histogram 4")
    freq = scala.collection.mutable.Map[Tuple2[Int,Int],Int]()
    for ( v <- 0 until db.size/skip; c <- 1 to smax ) {
      // Sizes that have no extracted structures count as an empty set.
      val found = {str find{_._1 == c} getOrElse ((c,Set()))}._2
      freq +=((v*skip,c) -> found.filter{t => t.referencedFrom.contains(v*skip)}.size) 
    }
    print_table(freq, (0 until db.size/skip).toList.map(_*skip), (1 to smax).toList)
    
    /*****  Statistic data 5  *****/
    stat.write("* Histogram 5\r\n")
    stat.write("*** Row: Size of sets of input trees\r\n")
    stat.write("*** Column: Size of structures extracted\r\n")
    stat.write("*** Value: # of structures in the set of input trees\r\n")
    println("*** Histogram 5")
    freq = scala.collection.mutable.Map[Tuple2[Int,Int],Int]()
    for ( v <- 1 to db.size/skip; c <- 1 to smax ) {
      val found = {str find{_._1 == c} getOrElse ((c,Set()))}._2
      // This count is cumulative: row v*skip counts the structures referenced by any tree in 0
      // until v*skip, so with skip 5, row 5 covers trees 0 to 4.
      freq +=((v*skip,c) -> found.filter{t => !t.referencedFrom.intersect((0 until v*skip).toSet).isEmpty}.size) 
    }
    print_table(freq, (1 to db.size/skip).toList.map(_*skip), (1 to smax).toList)

    stat.close
  }
  
  /**
   *  Print table 
   */
  def print_table(t:scala.collection.mutable.Map[Tuple2[Int,Int],Int], rLabels:List[Int], cLabels:List[Int]):Unit = {
    // The header row is "*" followed by the column labels, and each row is its label followed by
    // one value per column, 0 where no entry exists. With t holding only (1,2)->3 and both label
    // lists 1,2, the rows are "*,1,2", "1,0,3" and "2,0,0".
    print_sequence("*"::cLabels.map{_.toString})
    
    for ( r <- rLabels ) {
      var line = List(r)
      for ( c <- cLabels ) {
        // Values are prepended, so the row is reversed before printing.
        if ( t isDefinedAt ((r,c)) ) line = t((r,c))::line else line = 0 :: line
      }
      print_sequence(line.reverse.map{_.toString})
    } 
  }
  
  /**
   * Utility to print table
   */
  def print_sequence(l:List[String]) = { stat.write(l.head); l.tail foreach { x => stat.write(","+x) }; stat.write("\r\n") }
  
  /**
   * Print extracted structures
   */
  def print_extracted_structures:Unit = 
    str foreach { tuple => 
      tuple._2 foreach { x =>
        println(x.show)
        println("  Referenced From:"+ x.referencedFrom.foldLeft(" "){(s:String,i:Int) => s + i + " "})
        print("  CUT: ")
        if ( x.cut == null ) { print(" null ") }
        else {
          // A linked node that appears in no size group of str is printed as NO EXIST ERROR
          // instead of its show text.
          val found = str find { _._2 contains x.cut }
          if ( found == None ) print("NO EXIST ERROR")
          else print(x.cut.show)   
        }
        print("  TAKE: ")
        if ( x.take == null ) { print(" null ") }
        else {
          val found = str find { _._2 contains x.take }
          if ( found == None ) print("NO EXIST ERROR")
          else print(x.take.show)   
        }
        print("  BRANCH: ")
        if ( x.branch == null ) { print(" null ") }
        else {
          val found = str find { _._2 contains x.branch }
          if ( found == None ) print("NO EXIST ERROR")
          else print(x.branch.show)   
        }
        print("  CUT & BRANCH: ")
        if ( x.cut_and_branch == null ) { print(" null ") }
        else {
          val found = str find { _._2 contains x.cut_and_branch }
          if ( found == None ) print("NO EXIST ERROR")
          else print(x.cut_and_branch.show)   
        }
        println
      }
    }
  
  def print_blocks:Unit = {
    log.get.write("The input trees are partitioned into the following " + blocks.size + " blocks.\r\n")
    blocks foreach { x => 
      log.get.write("   ["+x._1.min+".."+x._1.max+"]: "); print_block_structure(x._2) }
  }

  def print_block_structure(x:List[Tuple2[Int, Set[RefNode]]]):Unit = {
    // Logs each size group as "(size,count)" and then the block's total.
    x foreach { y => log.get.write("("+y._1+","+y._2.size+") ") }
    log.get.write("Total = " + x.foldLeft(0){(i,t)=>i+t._2.size} + "\r\n")
  }

  def show_detail_of_blocks:Unit = 
    blocks foreach { x =>
      println("***** ["+x._1.min+".."+x._1.max+"]: ")
      x._2 foreach { y =>
        // Size groups with no structures in this block are skipped.
        if ( ! y._2.isEmpty ) {
          y._2 foreach { z => print(z.show+", ") }
          println
        }
      }
    }
}
