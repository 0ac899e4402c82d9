/** A reference node to facilitate tree manipulation.
*   The constructor takes a vertex entity.
*   The structure of the vertex entity is assumed to be immutable.
*   The structure of a reference node is a  "cons" pair (entity, chain) where
*   entity is a vertex with an immutable structure and
*   chain is made of reference nodes with a mutable structure, changed during tree manipulation.
* */

class RefNode ( val entity: Vertex)    // a reference node is essentially a pointer to an immutable vertex
{
  def cut    = prev                        // cut returns the previous node of the chain
  def take   = entity.refAsTree            // take returns the reference node of the entity as a tree
  def branch = entity.refOfChildren        // branch returns the reference node of the entity's children
  def label  = entity.label
  def height = entity.height
  def depth  = entity.depth
  def children = entity.children.map( x => x.refAsTree).toList     // the children of entity
  /**
   * Built on each call from the current mutable signature, so it changes after every
   * appendToSignature.
   */
  def fingerprint: FingerPrint = FingerPrint(signature.height, signature.length)

  var prev: RefNode = null                 // prev is the "cut" node

  var next: List[RefNode] = Nil            // next is the list of nodes following in the chain

  /**
   * The empty start has height 0 and length 0, so a fresh node orders below any node with a
   * non-empty signature.
   */
  var signature: Signature  =  Signature(Nil)
  var referencedFrom : Set[Int]  =  Set()  // this is used to save a relation between two trees
                                           // as a set of integers, each integer representing a node
  var size : Int = 0                       // this is the size of a tree

  var cut_and_branch: RefNode  = null

  def <(that: RefNode):Boolean = {
    this.signature.height < that.signature.height ||
          ( (this.signature.height == that.signature.height) && (this.signature.length < that.signature.length))
  }

  def appendToSignature(i : Int) =  signature = signature append i

  def show(i: Int): String =
  (1 to i).map(_ => "  ").foldLeft("")((a : String, b:String) => a + b) + {if (entity.refAsTree == null) "null" else entity.refAsTree} +
  ": Label: " + entity.label +
  ": Height : " + entity.height +
  ": Children :" + {if (entity.refOfChildren == null) "null" else entity.refOfChildren} + "\r\n"

  def showChain(i : Int):String = show(i) +(for ( x  <- next) yield x.show(i+1)).foldLeft("") ((a : String , b : String) => a + b)

  def showTree(i : Int):String = show(i) + (for ( x  <- entity.children.map( x => x.refAsTree)) yield x.showTree(i+1)).foldLeft("") ((a : String , b : String) => a + b)

  def show: String = {
    // Reversed so children print in the opposite order to entity.children.
    val l  :List[RefNode] =  children.reverse
    // init and last are reached only for a non-empty list, and a leaf prints as its bare label.
    val s = if (l == Nil) label  else l.init.foldLeft(label +"(")((a, b) => a + b.show +" ") + l.last.show+")"
    // Walks the prev chain, adding each cut node after "|" until prev is null.
    if (prev == null) s else s+"|"+ prev.show
  }
}
