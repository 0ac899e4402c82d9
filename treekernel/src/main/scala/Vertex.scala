/** This class defines the vertex data structure
 *
 *  @constructor
 *  @param  parent link to the vertex of which this vertex is a child node
 *  @param  label label of this vertex
 *  @param  depth depth of this vertex (one more than the depth of its parent; the virtual root has -1)
 */

class Vertex(val parent: Vertex, val label: String, val depth: Int) {
  /** list of child nodes */
  var children: List[Vertex] = Nil
  /** height of this vertex (the longest distance to a leaf vertex this vertex can access)*/
  var height: Int = 1
  /** number of all reachable vertices, including this vertex */
  var size: Int = 1
  /** reference to the RefNode that holds the sub-tree rooted at here */
  var refAsTree: RefNode = null
  /** reference to the RefNode that holds the sequence of child nodes */
  var refOfChildren: RefNode = null

  /** Auxiliary constructor: the virtual root
   * 
   */

  def this(l: String) = this(null, l, -1)

  /** Auxiliary method: add a child node to the current vertex
   */

  def addChild(c: Vertex): Unit = children ::= c

  /** Print the tree structure to the standard output
   *
   *  @param  i depth of the vertex (for printing with indent)
   */

  def show(i: Int): Unit = {
    var pfx = ""
    // One '>' per level, so show(0) prints without indent.
    for(j <- 1 to i) pfx += '>'
    println(pfx + "Label= " + label + ": Height=" + height) 
    children foreach { v => v.show(i+1) }
  }

  /** Determin whether the sub-tree rooted at the current vertex
   *  is isomorphic to that rooted at another vertex
   *
   *  @param  v the other vertex
   */

  def isIsomTo(v: Vertex): Boolean = {
    // Children are compared by refAsTree identity, so both sides' children must already be
    // registered. Order matters, and addChild stores children in reverse insertion order.
    if(label != v.label) false
    else {
      if(children.length != v.children.length) false
      else children.zip(v.children).foldLeft(true){ (b, tpl) =>
        if(b) tpl._1.refAsTree == tpl._2.refAsTree
        else false
      }
    }
  }
}
