/*
 * Message that carries an actor; Organizer reports elapsed time and closes its outputs when it
 * gets one.
 */
import scala.actors.Actor

case class Finish(val actor:Actor)
