/*
 * Evaluates Bn polynomials at a fixed point (x, y), summing each coefficient times cached powers
 * that persist across eval calls.
 */
import scala.collection.mutable.Map

class BnEval(val x: Double, val y: Double) { 
  
  val xpow = Map[Int, Double](0 -> 1.0)
  val ypow = Map[Int, Double](0 -> 1.0)
  
  /**
   * Asking for x^3 first fills entries 1, 2 and 3 recursively, each from the one below.
   */
  def x_raised_to(i: Int): Double = {
    if(!xpow.isDefinedAt(i))
      xpow += (i -> (x_raised_to(i-1) * x))
    xpow(i)
  }
  
  def y_raised_to(i: Int): Double = {
    if(!ypow.isDefinedAt(i))
      ypow += (i -> (y_raised_to(i-1) * y))
    ypow(i)
  }
  
  def eval(expr: Bn): Double = {
    var answer = 0.0
    for(term <- expr.entity) {
      answer += 
        term._2 * 
        x_raised_to(term._1._1) * 
        y_raised_to(term._1._2)
    }
    answer
  }
  
  def evalAll(list: List[Bn]): List[Double] = { 
    list.map(eval)
  }
  
}
