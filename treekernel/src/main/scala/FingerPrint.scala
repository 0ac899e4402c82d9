/**
  * @param height : The height of the tree
  * @param length : The length of the tree
  *
  *               An ordered binary tree is represented by Dewey's decimals.
  *               A node of depth n is represented by a list of n integers.
  *               e.g. For binary tree: 1(2,3(4,5)) we have
  *                    01 : 1
  *                    02 : 2
  *                    03 : 3(4,5)
  *                    031: 4
  *                    032: 5
  *
  *               The signature of a tree is the set of its nodes' Dewey's decimal notations.
  *               e.g. the signature of 1(2,3(4,5)) is the set {1,2,3,31,32}
  *
  *               For most operations, we will sort the elements of a signature by lexicographic order
  *               Below, we show the signature of 1(2,3(4,5)) sorted by lexicographic order
  *               1 : 1
  *               11: 3
  *               111: 5
  *               112: 4
  *               12: 2
  *
  *               A cherry-tree of a signature is composed of the first two levels of its signature tree.
  *               From the example above, the set of leaves of the cherry tree is:
  *
  *               (1(1(1,1),2))
  *
  *               We introduced the height function on a signature s.
  *               It is denoted by height(s). It is the height of the signature tree.
  *               It is also the maximum integer appearing in the signature.
  *               The signature of a one node tree is the set {1} with height equal to 1.
  *
  *               The finger print of a tree is composed of two integers: The height and the length.
  *               The length of tree is the length of its signature.
  */
case class FingerPrint(height: Int, length: Int) {
  /**
   * Strict lexicographic order: height first, length breaks ties. For example, [2 , 9] < [3 , 1]
   * and [3 , 1] < [3 , 4], and equal prints compare false both ways.
   */
  def <(that: FingerPrint): Boolean = (this.height < that.height) || ((this.height == that.height) && (this.length < that.length))

  /**
   * Height 3 and length 5 render as "[3 , 5]".
   */
  override def toString: String = "[" + height + " , " + length + "]"
}
