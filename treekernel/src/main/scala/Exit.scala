/**
 * Message that carries no data; any two instances are equal.
 */
case class Exit()
