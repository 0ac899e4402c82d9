/**
 * Job message: one (decay, log2 C) point, reuse flag, split, round number.
 */
case class Eval(decay:Double,C:Double,fromFile:Boolean,allocate:Array[Int],rcount:Int)
