import scala.actors.Actor

/**
 * Message pairing a sending actor with an arbitrary payload in one value.
 */
case class Return(val actor:Actor, val any:Any)
