/**
 * Message asking a calculator to evaluate kernels for one x/y cell pair.
 */
case class Calculate(x:(Int,Set[RefNode],Set[RefNode]), y:(Int,Set[RefNode],Set[RefNode]))
