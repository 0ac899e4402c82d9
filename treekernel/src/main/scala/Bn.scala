import scala.collection.mutable.Map

/**
  * A 2-variable polynomial class consisting of addition, subtraction
  * and multiplication.
  */
case class Bn(var entity: Map[Tuple2[Int,Int], Double]) {
    
    /**
      * Alternative constructors
      */
    def this(x: Double) = this(entity = Map((0, 0) -> x))
    /**
     * Builds the single term v*x^x*y^y; a zero v reduces to the zero polynomial.
     */
    def this(x: Int, y: Int, v: Double) = this(entity = Map((x, y) -> v))

    // Drop zero terms as soon as the polynomial is built
    reduce()

     // Clean and reduce polynomial
    def reduce(): Bn = {
        // Zero coefficients are dropped so that equal polynomials hold the same set of terms.
        entity = entity.filter(_._2 != 0.0)
        // An empty map is replaced by the constant 0.0 term, so entity is never empty.
        if (entity.isEmpty) entity = Map((0, 0) -> 0.0)
        return this
    }
 
    // Addition of polynomials - immutable
    def +(that: Bn) = {
        var temp = Map[Tuple2[Int,Int], Double]()
        // Terms are copied into temp so that this operand is left unchanged.
        entity.foreach(temp += _)
        that.entity.foreach(tpl => {
           // Terms with the same exponent pair merge, so 2x + 3x gives 5x.
           if (temp.isDefinedAt(tpl._1)) temp(tpl._1) = temp(tpl._1) + tpl._2
           else temp += tpl
        })
        new Bn(temp).reduce()
    }

    // Addition with scalar - immutable
    def +(x: Double): Bn = (this+(new Bn(x))).reduce()

    // Subtraction of polynomials - immutable
    def -(that: Bn) = {
        var temp = Map[Tuple2[Int,Int], Double]()
        entity.foreach(temp += _)
        that.entity.foreach(tpl => {
           // Terms found only in that are negated, so 0 - 2y gives -2y.
           if (temp.isDefinedAt(tpl._1)) temp(tpl._1) = temp(tpl._1) - tpl._2
           else temp += tpl._1 -> -tpl._2
        })
        new Bn(temp).reduce()
    }
 
    // Subtraction of scalar - immutable
    def -(x: Double): Bn = (this-(new Bn(x))).reduce()
    
    // Multiplication of polynomials - immutable
    def *(that: Bn): Bn = {
        var answer = new Bn(0.0)
        for (x <- entity; y <- that.entity)
            // Exponents add and coefficients multiply, so 3x^2y times 4x gives 12x^3y.
            answer += new Bn(Map((x._1._1 + y._1._1, x._1._2 + y._1._2) -> x._2 * y._2))
        answer.reduce()
    }
    
    // Multiplication with scalar - immutable
    def *(x: Double): Bn = (this*(new Bn(x))).reduce()

    // Addition of polynomials - mutable
    def +=(that: Bn) = {
        that.entity.foreach(tpl => {
           if (this.entity.isDefinedAt(tpl._1)) this.entity(tpl._1) = this.entity(tpl._1) + tpl._2
           else this.entity += tpl
        })
        this.reduce()
    }
    
    // Subtraction of polynomials - mutable
    def -=(that: Bn) = {
        that.entity.foreach(tpl => {
           if (this.entity.isDefinedAt(tpl._1)) this.entity(tpl._1) = this.entity(tpl._1) - tpl._2
           else this.entity += tpl._1 -> -tpl._2
        })
        this.reduce()
    }
    
    // Multiplication of polynomials - mutable
    def *=(that: Bn): Bn = {
        var temp:Bn = new Bn(0.0)
        for (x <- this.entity; y <- that.entity)
            temp += new Bn(Map((x._1._1 + y._1._1, x._1._2 + y._1._2) -> x._2 * y._2))
        // The product is built in temp first, so the loop never writes to the terms it is still
        // reading.
        entity = temp.entity
        this.reduce()
    }

    // String representation of polynomial
    override def toString(): String = {
        var s = ""
        var terms: List[Tuple3[Int,Int,Double]] = List()
        entity.map(tpl =>  
            terms ::= ((tpl._1._1, tpl._1._2, tpl._2)))
        // Sorts ascending by x exponent, then y exponent; the reverse puts the highest powers
        // first, as in 2.0x^2+3.0xy-1.0.
        terms = terms.sortWith((x, y) => (x._1 < y._1 || (x._1 == y._1 && x._2 < y._2)))
        terms = terms.reverse
        for (tpl <- terms) {
            // Coefficient
            if (s == "" && tpl._3 >= 0) s += tpl._3
            else if (tpl._3 > 0) s += "+" + tpl._3
            else s += "-" + -tpl._3
            // Times x^n
            tpl._1 match {
              // A zero exponent prints no variable, so a constant term shows only its coefficient.
              case 0 =>
              case 1 => s += "x"
              case _ => s += "x^" + tpl._1
            }
            // Times y^n
            tpl._2 match {
              case 0 =>
              case 1 => s += "y"
              case _ => s += "y^" + tpl._2
            }
        }
        return s
    }
}
