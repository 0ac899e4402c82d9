import scala.actors.Actor

/**
 * Reply from an actor: a (D, log_2 C, rate, name) tuple, or a finished decay.
 */
case class Return(actor :Actor, any:Any)
