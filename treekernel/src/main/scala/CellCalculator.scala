/*
 * Actor that, for each Calculate message, applies every kernel in krnList to node pairs from the
 * two triples' lists and sends the results, keyed by kernel and pair, to mgr; Exit stops it.
 */
import scala.actors.Actor

class CellCalculator(val mgr: DivCompManager, val krnList: List[(RefNode, RefNode) => Bn]) extends Actor {
	var buffer: List[(((RefNode, RefNode) => Bn, RefNode, RefNode), Bn)] = Nil
	def act() {
		loop {
			react {
			case Calculate(x @ (_, _, _), y @ (_, _, _)) =>
				// Reset on each message so a reply never carries results from an earlier request.
				buffer = Nil
				if (x._1 == y._1) {
					// same level: pair each node only with itself and the nodes after it
					for (i <- x._2; j <- y._2.dropWhile(_ != i); k <- krnList)
						buffer = ((k,i,j), k(i, j)) :: buffer
				}
				else if (x._1<y._1) {
					for (i <- x._2; j <- y._2; k <- krnList) 
						buffer = ((k,i,j), k(i, j)) :: buffer				
				}
				for (i <- x._2; j <- y._3; k <- krnList)
					buffer = ((k,i,j), k(i, j)) :: buffer
				for (i <- x._3; j <- y._2; k <- krnList)
					buffer = ((k,i,j), k(i, j)) :: buffer
				for (i <- x._3; j <- y._3; k <- krnList)
					buffer = ((k,i,j), k(i, j)) :: buffer				

				mgr ! Return(this, buffer)
			case Exit =>
				exit()
			}
		}
	}
}
