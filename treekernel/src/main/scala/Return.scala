import scala.actors.Actor

/**
 * Message pairing a sending actor with an arbitrary payload in one value.
 * In Examiner, a reply from an actor: a (D, log_2 C, rate, name) tuple, or a finished decay.
 */
case class Return(actor:Actor, any:Any)
