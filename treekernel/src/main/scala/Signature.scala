/**
 * Holds an immutable list of integers; append prepends to a new Signature, height is the largest
 * entry, and < compares height, then length.
 */
case class Signature(seq: List[Int]) {
  /**
   * An empty list gives height 0; for example, [3,1,2] gives 3.
   */
  def height: Int = seq.foldLeft(0)((a, b) => a max b)

  def length: Int = seq.length

  def append(i: Int): Signature = Signature(i :: seq)

  def <(that: Signature): Boolean = (this.height < that.height) || ((this.height == that.height) && (this.length < that.length))

  def head: Int = seq.head

  override def toString: String = "[" + seq.mkString(",") + "]"
}
