/**
 * Message that wraps one payload of any type in a single value.
 */
case class Do(val any:Any)
