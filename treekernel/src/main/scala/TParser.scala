/*
 * Parses each bracketed tree string in src into a Vertex tree under a virtual root and stores it
 * per index in db. Vertices are finished bottom-up as their closing token is read, so isomorphic
 * subtrees share one RefNode in refs keyed by height, and child sequences become RefNode chains
 * linked by next and prev. Each RefNode records which input indices use it, and with cubic set it
 * also gets a cut_and_branch chain.
 */
import scala.util.matching.Regex
import scala.collection.mutable.{Map => MMap}

/** This class builds a particular version of the Directed Acyclic Word Graph (DAWG)
 *  structure.
 *
 *  @constructor
 *  @param  src source tree set, the parsing input
 *  @param  refs map from height of unique entities to doubly connected lists of
 *  references to the entities
 *  @param  db map from index numbers of the input trees to parsing output results
 *  (successful=virtual root, failed=None)
 *  @param  cubic whether cut-and-branch edges are required in the parsing result
 */

class TParser (val src: List[(Int, String)], 
               val refs: MMap[Int, List[RefNode]], 
               val db: MMap[Int, Option[Vertex]],
               val cubic: Boolean) {
  /**
   * Each match takes one token: an optional label, an optional single paren, and the rest of the
   * input, which is null when nothing follows.
   */
  val pttn: Regex = new Regex("([^\\(\\)\\s]+)?\\s*([\\(\\)])?\\s*(\\S.*)?")
  def parse: Unit = src.foreach(x => parse_element(x._1, x._2))

  private def parse_element(index: Int, s: String): Unit = {
    var rest = s
    val virtualRoot = new Vertex("VIRTUAL")
    var crrVertex = virtualRoot
    var err = false
    // Example "a(b c)": a opens and becomes current, b is a leaf, and "c)" finishes c and then a,
    // ending with rest null and the current vertex back at the virtual root.
    while((rest != null) && !err) {
      rest match {
        case pttn(label, delim, temp) => {
          rest = temp
          if(label != null) {
            val newVertex = new Vertex(crrVertex, label, crrVertex.depth+1)
            crrVertex addChild newVertex
            if(delim == "(") crrVertex = newVertex
            else if(delim == ")") {
              // A label followed by ")" at top level, as in "x)", has no vertex to close.
              if(crrVertex == virtualRoot) err = true
              else {
                finish_new_vertex(index, newVertex)  
                finish_current_vertex(index, crrVertex)
                crrVertex = crrVertex.parent
              }
            }
            else finish_new_vertex(index, newVertex)
          }
          else if(delim == "(") err = true 
          else if(delim == ")") {
            // An empty pair, as in "a()", is an error too.
            if(crrVertex == virtualRoot || crrVertex.children.isEmpty) err = true
            else {
              finish_current_vertex(index, crrVertex)
              crrVertex = crrVertex.parent
            }
          } 
        }
      }
    }
    // Unclosed parens leave the current vertex below the root, so they are also recorded as None.
    if(!err && (crrVertex == virtualRoot)) db += (index -> Some(virtualRoot))
    else db += (index -> None)
  }

  private def finish_current_vertex(i: Int, v: Vertex): Unit = {
    // Children are finished first, so their height and size are already set.
    v.height = (0 /: v.children) { (n, c) => n max c.height } + 1
    v.size = (0 /: v.children) { (n, c) => n + c.size } + 1
    v.refAsTree = register_if_not_registered(null, List(v))
    // addChild prepends, so the chain starts from the last child parsed.
    v.refOfChildren = register_if_not_registered(v.children.head.refAsTree, v.children.tail)
    register_index_and_CAB_if_required(v.refAsTree, i)
  }

  private def finish_new_vertex(i: Int, v: Vertex): Unit = {
    v.height = 1
    v.size = 1
    v.refAsTree = register_if_not_registered(null, List(v))
    register_index_and_CAB_if_required(v.refAsTree, i)
  } 

  /**
   * With a null ref, the first vertex is looked up among the top-level entities of its height,
   * reusing an isomorphic one. The remaining vertices then extend a chain through next lists, and
   * each chain node's size is the running sum of sizes.
   */
  private def register_if_not_registered(ref: RefNode, vertices: List[Vertex]): RefNode = {
    var anchor = ref
    var list = vertices
    if(vertices.nonEmpty) {
      if(anchor == null) {
        val top = list.head
        list = list.tail
        if(top.refAsTree == null) {
          if(refs isDefinedAt top.height) {
            val ro = refs(top.height) find { x => x.entity isIsomTo top }
            if(ro.isDefined) anchor = ro.get
            else {
              anchor = new RefNode(top)
              anchor.size = top.size
              refs(top.height) ::= anchor
            }
          }
          else {
            anchor = new RefNode(top)
            anchor.size = top.size
            refs += (top.height -> List(anchor))
          }
        }
        else anchor = top.refAsTree
      }
      // here the incoming parameter anchor must not be null
      list foreach { top =>
        // A vertex that is already registered matches by shared RefNode; otherwise it matches by
        // isomorphism.
        val ro = if(top.refAsTree == null) anchor.next find {
          anc => anc.entity isIsomTo top
        } else anchor.next find {
          anc => anc.entity.refAsTree == top.refAsTree
        }
        if(ro.isDefined) anchor = ro.get
        else {
          val newRef = new RefNode(top)
          newRef.size = anchor.size + top.size
          newRef.prev = anchor
          anchor.next ::= newRef
          anchor = newRef
        }
      }
    }
    anchor 
  }

  private def register_index_and_CAB_if_required(ref: RefNode, i: Int): Unit = {
    // Skipping indices that are already recorded stops the recursion from revisiting shared
    // RefNodes.
    if((ref != null) && !(ref.referencedFrom contains i)) {
      ref.referencedFrom += i
      if(cubic) {
        var indicator: RefNode = null
        if(ref.prev == null) indicator = ref.entity.refOfChildren
        else indicator = register_if_not_registered(ref.prev, ref.entity.children)
        ref.cut_and_branch = indicator
        while((indicator != null) && !(indicator.referencedFrom contains i)) {
          register_index_and_CAB_if_required(indicator, i)
          indicator = indicator.prev
        }
      } 
      else if(ref.prev == null) {
        // Without cubic, only top-level entities pass their index down the child chain.
        var indicator = ref.entity.refOfChildren
        while((indicator != null) && !(indicator.referencedFrom contains i)) {
          register_index_and_CAB_if_required(indicator, i)
          indicator = indicator.prev
        }
      } // no else required
    }
  }
}
