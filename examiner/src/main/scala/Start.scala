/*
 * Message pairing a kernel name with its extracted formula map.
 */
import scala.collection.mutable.Map

case class Start(krnl:String, formula:Map[(Int,Int),Bn])
