/**
 * Compute various measures of similarity between rooted trees based on
 * subtree containment and node-mappings.  As a first step, the relationships
 * between subtrees (and pairs of subtrees) in the two trees is modeled as
 * a system of recurrence equations in sum of product form.  Observing that
 * each node in one tree can either exist or not exist in a solution, we
 * associate a linear polynomial (with two terms) to each node so that by
 * evaluation the polynomial under a specialized semiring, we recover the
 * number of solutions that contain the subtree rooted at the corresponding
 * node.  This evaluation is called the "shadow transform".
 */
object TreeKernel {
  /**
   * Cache for each calculation, the calculation depends on the signature
   * of the two inputs, and the rest are just the functions and inputs that
   * were called in the Scala code (not the database).
   */
  val eval_db = scala.collection.mutable.Map[(Signature,Signature),scala.collection.mutable.Map[((RefNode,RefNode)=>Bn,RefNode,RefNode),Bn]]()

  /**
   * Constants
   */
  val b0 = new Bn(0.0)
  /**
   * b1 is added to nearly every recursive eval below, so a null child, for which eval gives b0,
   * still contributes the factor b1 + b0. b2 doubles the cross terms in sqsize_sf and in the
   * type-3 hidden-degree kernels.
   */
  val b1 = new Bn(1.0)
  val b2 = new Bn(2.0)
  val bErr = new Bn(-1000999.0)
  /**
   * X and Y are built with the same three-argument Bn constructor, with the first two arguments
   * swapped. Each counting kernel tags a label match with X, and cost returns X or X * X.
   */
  val X = new Bn(1,0,1.0)
  val Y = new Bn(0,1,1.0)

  /**
   * The following are shadow transforms that calculate from a pair of trees
   * a count between the two and written to output
   *  - cost is defined appropriately
   */
  // 'sf' - Count Sparse Forests
  val sf:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // sf's match term is non-zero only when dirac gives b1. It multiplies (b1 + sf of the branch
    // pair) by (b1 + sf of the cut pair). The last three terms, in inclusion–exclusion form, add
    // the pairs where only x or only y moves to cut_and_branch and subtract the pair where both
    // moved. With null branch and cut on both sides, both inner evals are b0 and the match term is
    // X * dirac(x,y).
    X * dirac(x,y) * (b1 + eval(sf,x.branch,y.branch)) * (b1 + eval(sf,x.cut,y.cut)) + eval(sf,x.cut_and_branch,y) + eval(sf,x,y.cut_and_branch) - eval(sf,x.cut_and_branch,y.cut_and_branch) }
  // 'st' - Count Sparse Trees
  val st:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // st keeps sf's branch factor but has no cut factor. The branch factor reads sf, not st, so sf
    // entries are cached while st is evaluated.
    X * dirac(x,y) * (b1 + eval(sf,x.branch,y.branch)) + eval(st,x.cut_and_branch,y) + eval(st,x,y.cut_and_branch) - eval(st,x.cut_and_branch,y.cut_and_branch) }
  // 'str' - Count Sparse Trees from Roots
  val str:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // str is only st's match term, with no recursion along cut_and_branch. Because it reads sf,
    // the -str flag puts sf in krnList and str only in krnlWrite.
    X * dirac(x,y) * (b1 + eval(sf,x.branch,y.branch)) }
  // 'cf' - Count Contiguous Forests
  val cf:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // cf has sf's shape, but its branch factor reads cfr instead of cf; the cut factor and the
    // three moving terms recurse on cf.
    X * dirac(x,y) * (b1 + eval(cfr,x.branch,y.branch)) * (b1 + eval(cf,x.cut,y.cut)) + eval(cf,x.cut_and_branch,y) + eval(cf,x,y.cut_and_branch) - eval(cf,x.cut_and_branch,y.cut_and_branch) }
  // 'cfr' - Count Contiguous Forests from Roots
  val cfr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // Unlike sf and cf, cfr's non-match terms move x or y to its cut, never to cut_and_branch, and
    // every call recurses on cfr itself.
    X * dirac(x,y) * (b1 + eval(cfr,x.branch,y.branch)) * (b1 + eval(cfr,x.cut,y.cut)) + eval(cfr,x,y.cut) + eval(cfr,x.cut,y) - eval(cfr,x.cut,y.cut) }
  // 'ct' - Count Contiguous Trees
  val ct:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // ct applies two inclusion–exclusion triples. One pairs take with branch: (x.take,y.branch)
    // plus (x.branch,y.take) minus (x.branch,y.branch). The other moves along cut. The match term
    // reads cfr, which is why -ct schedules cfr before ct.
    X * dirac(x,y) * (b1 + eval(cfr,x.branch,y.branch)) + eval(ct,x.take,y.branch) + eval(ct,x.branch,y.take) - eval(ct,x.branch,y.branch) + eval(ct,x,y.cut) + eval(ct,x.cut,y) - eval(ct,x.cut,y.cut) }
  // 'ctr' - Count Contiguous Trees from Roots
  val ctr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // ctr is cfr at the same pair; going through eval reads or creates cfr's cache entry, keyed by
    // cfr rather than ctr.
    eval(cfr,x,y) }
  // 'at' - Count Agreement Trees
  val at:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // at has ct's layout, but its match term reads af, and af reads at, so the two are mutually
    // recursive; -at and -atr both schedule af and at.
    X * dirac(x,y) * (b1 + eval(af,x.branch,y.branch)) + eval(at,x.take,y.branch) + eval(at,x.branch,y.take) - eval(at,x.branch,y.branch) + eval(at,x,y.cut) + eval(at,x.cut,y) - eval(at,x.cut,y.cut) }
  // 'af' - Count Agreement Forests
  val af:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    (X * dirac(x,y) * (b1 + eval(af,x.branch,y.branch)) + eval(at,x.take,y.branch) + eval(at,x.branch,y.take) - eval(at,x.branch,y.branch)) * (b1 + eval(af,x.cut,y.cut)) + eval(af,x,y.cut) + eval(af,x.cut,y) - eval(af,x.cut,y.cut) }
  // 'atr' - Count Agreement Trees from Roots
  val atr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // atr is at's match term alone; -atr still schedules at because af's recursion reaches it.
    X * dirac(x,y) * (b1 + eval(af,x.branch,y.branch)) }
  // 'sp' - Count Sparse Paths
  val sp:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // sp has ct's two-triple layout, but every call, including the match term's branch factor,
    // recurses on sp itself.
    X * dirac(x,y) * (b1 + eval(sp,x.branch,y.branch)) + eval(sp,x.take,y.branch) + eval(sp,x.branch,y.take) - eval(sp,x.branch,y.branch) + eval(sp,x,y.cut) + eval(sp,x.cut,y) - eval(sp,x.cut,y.cut) }
  // 'spr' - Count Sparse Paths from Roots
  val spr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    X * dirac(x,y) * (b1 + eval(sp,x.branch,y.branch)) }
  // 'spf' - Count Sparse Path Forests
  val spf:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // spf has sf's forest shape: a branch factor times a cut factor, plus the cut_and_branch
    // triple. Its branch factor is read from sp.
    X * dirac(x,y) * (b1 + eval(sp,x.branch,y.branch)) * (b1 + eval(spf,x.cut,y.cut)) + eval(spf,x.cut_and_branch,y) + eval(spf,x,y.cut_and_branch) - eval(spf,x.cut_and_branch,y.cut_and_branch) }
  // 'scasc' - Count Sparse Cascades
  val scasc:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // scasc is spf of the branch pair behind a match, so -scasc schedules sp and spf, the two
    // kernels this formula reaches.
    X * dirac(x,y) * (b1 + eval(spf,x.branch,y.branch)) }
  // 'cp' - Count Contiguous Paths
  val cp:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // cp mirrors sp's two triples but takes the match term's branch factor from cpr.
    X * dirac(x,y) * (b1 + eval(cpr,x.branch,y.branch)) + eval(cp,x.take,y.branch) + eval(cp,x.branch,y.take) - eval(cp,x.branch,y.branch) + eval(cp,x,y.cut) + eval(cp,x.cut,y) - eval(cp,x.cut,y.cut) }
  // 'cpr' - Count Contiguous Paths from Roots
  val cpr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // cpr uses one cut triple and a branch factor on itself, with no cut factor multiplied into
    // the match term.
    X * dirac(x,y) * (b1 + eval(cpr,x.branch,y.branch)) + eval(cpr,x.cut,y) + eval(cpr,x,y.cut) - eval(cpr,x.cut,y.cut) }
  // 'cpfr' - Count Contiguous Path Forests from Roots
  val cpfr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // cpfr multiplies the cpr-based match term by (b1 + cpfr of the cut pair) and adds the cut
    // triple, giving cfr's shape with cpr on the branch.
    X * dirac(x,y) * (b1 + eval(cpr,x.branch,y.branch)) * (b1 + eval(cpfr,x.cut,y.cut)) + eval(cpfr,x.cut,y) + eval(cpfr,x,y.cut) - eval(cpfr,x.cut,y.cut) }
  // 'ccasc' - Count Contiguous Cascades
  val ccasc:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // ccasc is cpfr of the branch pair behind a match, so -ccasc schedules cpr and cpfr.
    X * dirac(x,y) * (b1 + eval(cpfr,x.branch,y.branch)) }
  // 'cot' - Count Corooted Trees
  val cot:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // cot has ct's two triples, with cofr in the match term.
    X * dirac(x,y) * (b1 + eval(cofr,x.branch,y.branch)) + eval(cot,x.take,y.branch) + eval(cot,x.branch,y.take) - eval(cot,x.branch,y.branch) + eval(cot,x,y.cut) + eval(cot,x.cut,y) - eval(cot,x.cut,y.cut) }
  // 'cofr' - Count Corooted Forests from Roots
  val cofr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    (x.cut, y.cut) match {
      // When both cuts are null, no sibling factor applies and the value is the match term of this
      // pair alone.
      case (null, null) => {
        X * dirac(x,y) * (b1 + eval(cofr,x.branch,y.branch))
      }
      // This covers every other combination, including exactly one null cut, where
      // eval(cofr,x.cut,y.cut) returns b0.
      case (_, _) => {
        // The cut factor is used as is, with no b1 added, and no term moves only x or only y,
        // unlike the other forest kernels.
        X * dirac(x,y) * (b1 + eval(cofr,x.branch,y.branch)) * eval(cofr,x.cut,y.cut)
      }
    }
  }
  // 'cotr' - Count Corooted Trees from Roots
  val cotr:(RefNode,RefNode)=>Bn = { (x:RefNode,y:RefNode) =>
    // cotr is cofr at the same pair and reuses cofr's cache entries, so -cotr schedules cofr.
    eval(cofr,x,y) }
  // 'tai' - Tai Distance between two trees
  val tai:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // tai has sf's shape with cost(x,y) in place of X * dirac(x,y). A label mismatch therefore
    // contributes X instead of b0, and a match contributes X * X.
    cost(x,y) * (b1 + eval(tai,x.branch,y.branch)) * (b1 + eval(tai,x.cut,y.cut)) + eval(tai,x.cut_and_branch,y) + eval(tai,x,y.cut_and_branch) - eval(tai,x.cut_and_branch,y.cut_and_branch) }
  // 'cd' - constrained distance
  val cd:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    (cost(x,y) * (b1 + eval(cd,x.branch,y.branch)) + eval(cd,x.take,y.branch) + eval(cd,x.branch,y.take) - eval(cd,x.branch,y.branch)) * (eval(cd_sub,x.cut,y.cut) + b1) - eval(cd,x.branch,y.take) + eval(cd,x.branch,y) - eval(cd,x.branch,y.cut) - eval(cd,x.take,y.branch) + eval(cd,x,y.branch) - eval(cd,x.cut,y.branch) + eval(cd,x,y.cut) + eval(cd,x.cut,y) - eval(cd,x.cut,y.cut) }
  // 'cd_sub' - sub-problem of the constrained distance
  val cd_sub:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    (cost(x,y) * (b1 + eval(cd,x.branch,y.branch)) + eval(cd,x.take,y.branch) + eval(cd,x.branch,y.take) - eval(cd,x.branch,y.branch)) * (b1 + eval(cd_sub,x.cut,y.cut)) + eval(cd_sub,x,y.cut) + eval(cd_sub,x.cut,y) - eval(cd_sub,x.cut,y.cut) }
  // 'mcd' - more constrained distance
  val mcd:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    (cost(x,y) * (b1 + eval(mcd_sub,x.branch,y.branch)) + eval(mcd,x.take,y.branch) + eval(mcd,x.branch,y.take) - eval(mcd,x.branch,y.branch)) * (eval(mcd_sub,x.cut,y.cut) + b1) - eval(mcd,x.branch,y.take) + eval(mcd,x.branch,y) - eval(mcd,x.branch,y.cut) - eval(mcd,x.take,y.branch) + eval(mcd,x,y.branch) - eval(mcd,x.cut,y.branch) + eval(mcd,x,y.cut) + eval(mcd,x.cut,y) - eval(mcd,x.cut,y.cut) }
  // 'mcd_sub' - sub-problem of the more constrained distance
  val mcd_sub:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    (cost(x,y) * (b1 + eval(mcd_sub,x.branch,y.branch)) + eval(mcd,x.take,y.branch) + eval(mcd,x.branch,y.take) - eval(mcd,x.branch,y.branch)) * (b1 + eval(mcd_sub,x.cut,y.cut)) + eval(mcd_sub,x,y.cut) + eval(mcd_sub,x.cut,y) - eval(mcd_sub,x.cut,y.cut) }
  // 'size_sf' - Weighted size of sparse forests
  val size_sf:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // The match term expands to (b1 + sf branch) * size_sf cut + size_sf branch * (b1 + sf cut) +
    // (b1 + sf branch) * (b1 + sf cut), followed by the usual cut_and_branch triple. It needs sf
    // values for the same pairs, which is why -size/sf lists sf first.
    X * dirac(x,y) * ((b1 + eval(sf,x.branch,y.branch)) * eval(size_sf,x.cut,y.cut) + (b1 + eval(sf,x.branch,y.branch) + eval(size_sf,x.branch,y.branch)) * (b1 + eval(sf,x.cut,y.cut))) + eval(size_sf,x.cut_and_branch,y) + eval(size_sf,x,y.cut_and_branch) - eval(size_sf,x.cut_and_branch,y.cut_and_branch) }
  // 'sqsize_sf' - Weighted squared size of sparse forests
  val sqsize_sf:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // sqsize_sf expands like the square of a sum. Each side's sqsize is multiplied by the other
    // side's (b1 + sf). b2 doubles the size_sf cross products, and the plain (b1 + sf)(b1 + sf)
    // product is added. It reads sf and size_sf, which -sqsize/sf lists ahead of it.
    X * dirac(x,y) * (eval(sqsize_sf,x.branch,y.branch) * (b1 + eval(sf,x.cut,y.cut)) + b2 * eval(size_sf,x.branch,y.branch) * eval(size_sf,x.cut,y.cut) + (b1 + eval(sf,x.branch,y.branch)) * eval(sqsize_sf,x.cut,y.cut) + b2 * (eval(size_sf,x.branch,y.branch) * (b1 + eval(sf,x.cut,y.cut)) + (b1 + eval(sf,x.branch,y.branch)) * eval(size_sf,x.cut,y.cut)) + (b1 + eval(sf,x.branch,y.branch)) * (b1 + eval(sf,x.cut,y.cut))) + eval(sqsize_sf,x.cut_and_branch,y) + eval(sqsize_sf,x,y.cut_and_branch) - eval(sqsize_sf,x.cut_and_branch,y.cut_and_branch) }
  // 'hd2_type2_sf_1' - Number of forests with hidden degree 2 of type 2 (computing the diagonal part)
  val hd2_type2_sf_1:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // This begins with dirac but no leading X; X tags only the terms involving hd2_type2_sf_2. The
    // two type-2 kernels call each other, so -hd2/type2/sf schedules both.
    dirac(x,y) * ((b1 + eval(hd2_type2_sf_1,x.branch,y.branch) + X * eval(hd2_type2_sf_2,x.branch,y.branch)) * (b1 + eval(hd2_type2_sf_1,x.cut,y.cut)) + X * (b1 + eval(hd2_type2_sf_1,x.branch,y.branch) + eval(hd2_type2_sf_2,x.branch,y.branch)) * eval(hd2_type2_sf_2,x.cut,y.cut)) + eval(hd2_type2_sf_1,x.cut_and_branch,y) + eval(hd2_type2_sf_1,x,y.cut_and_branch) - eval(hd2_type2_sf_1,x.cut_and_branch,y.cut_and_branch) }
  // 'hd2_type2_sf_2' - Number of forests with hidden degree 2 of type 2 (computing the complement part)
  val hd2_type2_sf_2:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // The complement part swaps which cut value goes with which branch sum. hd2_type2_sf_2 of the
    // cut pair goes with the X-tagged sum, and (b1 + hd2_type2_sf_1 of the cut) goes with the
    // untagged sum.
    dirac(x,y) * ((b1 + eval(hd2_type2_sf_1,x.branch,y.branch) + X * eval(hd2_type2_sf_2,x.branch,y.branch)) * eval(hd2_type2_sf_2,x.cut,y.cut) + (b1 + eval(hd2_type2_sf_1,x.branch,y.branch) + eval(hd2_type2_sf_2,x.branch,y.branch)) * (b1 + eval(hd2_type2_sf_1,x.cut,y.cut))) + eval(hd2_type2_sf_2,x.cut_and_branch,y) + eval(hd2_type2_sf_2,x,y.cut_and_branch) - eval(hd2_type2_sf_2,x.cut_and_branch,y.cut_and_branch) }
  // 'hd2_type3_sf_1' - Number of forests with hidden degree 2 of type 3 (computing the diagonal part)
  val hd2_type3_sf_1:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // Type 3 differs from type 2 by doubling, with b2, the hd2_type3_sf_2 branch value inside the
    // X-tagged cut product.
    dirac(x,y) * ((b1 + eval(hd2_type3_sf_1,x.branch,y.branch) + X * eval(hd2_type3_sf_2,x.branch,y.branch)) * (b1 + eval(hd2_type3_sf_1,x.cut,y.cut)) + X * (b1 + eval(hd2_type3_sf_1,x.branch,y.branch) + b2 * eval(hd2_type3_sf_2,x.branch,y.branch)) * eval(hd2_type3_sf_2,x.cut,y.cut)) + eval(hd2_type3_sf_1,x.cut_and_branch,y) + eval(hd2_type3_sf_1,x,y.cut_and_branch) - eval(hd2_type3_sf_1,x.cut_and_branch,y.cut_and_branch) }
  // 'hd2_type3_sf_2' - Number of forests with hidden degree 2 of type 3 (computing the complement part)
  val hd2_type3_sf_2:(RefNode,RefNode)=>Bn = { (x:RefNode, y:RefNode) =>
    // The complement part here also adds hd2_type3_sf_2 of the cut pair to the cut factor of the
    // untagged product, which type 2 does not.
    dirac(x,y) * ((b1 + eval(hd2_type3_sf_1,x.branch,y.branch) + X * eval(hd2_type3_sf_2,x.branch,y.branch)) * eval(hd2_type3_sf_2,x.cut,y.cut) + (b1 + eval(hd2_type3_sf_1,x.branch,y.branch) + b2 * eval(hd2_type3_sf_2,x.branch,y.branch)) * (b1 + eval(hd2_type3_sf_1,x.cut,y.cut) + eval(hd2_type3_sf_2,x.cut,y.cut))) + eval(hd2_type3_sf_2,x.cut_and_branch,y) + eval(hd2_type3_sf_2,x,y.cut_and_branch) - eval(hd2_type3_sf_2,x.cut_and_branch,y.cut_and_branch) }
  
  /**
   * Kronecker delta for labels
   */
  def dirac(x:RefNode, y:RefNode)
        : Bn = {

          (x.label,y.label) match {
            // Labels are compared with ==, so two null labels also give b1.
            case (s,t) if (s==t) => b1
            // Any label mismatch gives b0 as the multiplier of the match term in every X * dirac
            // kernel.
            case _ => b0
          }
        }

  /**
   * Specialized cost between two nodes
   */
  def cost(x:RefNode, y:RefNode)
        : Bn = {

          (x.label,y.label) match {
            // A match costs X * X and a mismatch X, so in tai, cd and mcd every pair contributes,
            // and a match carries one more factor of X.
            case (s,t) if (s==t) => X * X
            case _ => X
          }
        }

  /**
   * eval is the memoization routine for sub-problems
   */
  def eval(f:(RefNode,RefNode)=>Bn,x:RefNode,y:RefNode)
        : Bn = {

          // s and t are declared before noExist so that it can read the signatures assigned below;
          // they stay null only on the null-node path, which never calls noExist.
          var s:Signature = null
          var t:Signature = null

          // compute f(x,y) and add it to the database, keyed by the
          // signatures in table order
          def noExist() : Bn = {
            // f runs before the cache is inspected, because f calls eval recursively and may
            // create the inner map for (s,t) or (t,s) itself. Checking first and then adding a
            // fresh map would overwrite the entries stored during that recursion.
            val value = f(x,y)
            // When t orders before s, the entry goes under (t,s) with the nodes swapped to
            // (f,y,x), but the stored value is still f(x,y). Equal or unordered signatures fall
            // through to (s,t) with (f,x,y).
            if (t < s) {
              // y,x comes before x,y in table order
              if (eval_db isDefinedAt ((t,s))) {
                eval_db((t,s)) += ((f,y,x) -> value)
              } else {
                // The first result for a signature pair creates that pair's inner map, holding
                // just this entry.
                eval_db += ((t,s) -> collection.mutable.Map((f,y,x) -> value))
              }
            } else if (eval_db isDefinedAt ((s,t))) {
              eval_db((s,t)) += ((f,x,y) -> value)
            } else {
              eval_db += ((s,t) -> collection.mutable.Map((f,x,y) -> value))
            }
            value
          }

          // A null node on either side yields b0 and caches nothing; this is what ends the
          // recursion wherever branch, cut, take or cut_and_branch is null.
          if (x != null && y != null) {
            s = x.signature
            t = y.signature
            // With equal signatures, both argument orders share one inner map under (s,t). Either
            // (f,x,y) or (f,y,x) is accepted, so a result stored for y,x is returned for x,y.
            if (s == t) {
              // the entry may be stored as (x,y) or as (y,x)
              if (eval_db isDefinedAt ((s,t))) {
                if (eval_db((s,t)) isDefinedAt ((f,x,y))) {
                  eval_db((s,t))((f,x,y))
                } else if (eval_db((s,t)) isDefinedAt ((f,y,x))) {
                  eval_db((s,t))((f,y,x))
                } else {
                  noExist()
                }
              } else {
                noExist()
              }
            } else if (s < t) {
              // s comes before t
              if ((eval_db isDefinedAt ((s,t))) && (eval_db((s,t)) isDefinedAt ((f,x,y)))) {
                // When s < t, noExist always stores under (s,t) in call order, so only that key is
                // checked.
                eval_db((s,t))((f,x,y))
              } else {
                noExist()
              }
            } else if (t < s) {
              // t comes before s
              if ((eval_db isDefinedAt ((t,s))) && (eval_db((t,s)) isDefinedAt ((f,y,x)))) {
                eval_db((t,s))((f,y,x))
              } else {
                noExist()
              }
            } else {
              // not comparable: first try (x,y) then try (y,x)
              if ((eval_db isDefinedAt ((s,t))) && (eval_db((s,t)) isDefinedAt ((f,x,y)))) {
                // This branch is reached when s and t are neither equal nor ordered by <. noExist
                // stores under (s,t), but an entry stored under (t,s) by a call with the arguments
                // swapped is also accepted.
                eval_db((s,t))((f,x,y))
              } else if ((eval_db isDefinedAt ((t,s))) && (eval_db((t,s)) isDefinedAt ((f,y,x)))) {
                eval_db((t,s))((f,y,x))
              } else {
                noExist()
              }
            }
          } else {
            b0
          }
        }

  /**
   * krnList holds the kernels to compute and krnlWrite those to output; main fills both from flags
   * and passes them to the Organizer constructor.
   */
  var krnList:List[(RefNode,RefNode)=>Bn] = Nil
  var krnlWrite:List[(RefNode,RefNode)=>Bn] = Nil

  /**
   * Function values are keys here and in the eval cache. Scala function literals compare by
   * reference, so lookups succeed only with these exact vals, and krnlName(y) in main throws for a
   * function not listed.
   */
  val krnlName = scala.collection.mutable.Map[(RefNode,RefNode)=>Bn,String](
                    sf -> "count_sparse_forests",
                    st -> "count_sparse_trees",
                    str -> "count_sparse_tree_from_root",
                    cf -> "count_contiguous_forests",
                    ct -> "count_contiguous_trees",
                    ctr -> "count_contiguous_trees_from_root",
                    cfr -> "count_contiguous_forests_from_roots",
                    at -> "count_agreement_trees",
                    atr -> "count_agreement_trees_from_root",
                    af -> "count_agreement_forests",
                    sp -> "count_sparse_paths",
                    spr -> "count_sparse_paths_from_root",
                    scasc -> "count_sparse_cascades",
                    spf -> "count_sparse_path_forests",
                    cp -> "count_contiguous_paths",
                    cpr -> "count_coutiguous_paths_from_root",
                    ccasc -> "count_contiguous_cascades",
                    cpfr -> "count_contiguous_path_forests",
                    cot -> "count_corooted_trees",
                    cotr -> "count_corooted_trees_from_root",
                    cofr -> "count_corooted_forests",
                    tai -> "tai_distance",
                    cd -> "constrained_distance",
                    cd_sub -> "constrained_distance_sub",
                    mcd -> "more_constrained_distance",
                    mcd_sub -> "more_constrained_distance_sub",
                    size_sf -> "weighted_size_sparse_forests",
                    sqsize_sf -> "weighted_squared_size_sparse_forests",
                    hd2_type2_sf_1 -> "hidden_degree_2_type_2_diag_sf",
                    hd2_type2_sf_2 -> "hidden_degree_2_type_2_compl_sf",
                    hd2_type3_sf_1 -> "hidden_degree_2_type_3_diag_sf",
                    hd2_type3_sf_2 -> "hidden_degree_2_type_3_compl_sf")

  /**
   * Flags whose branches are marked cubic set this to true, and it is passed to Organizer. No flag
   * sets it back to false, so -quad after -sf leaves it true.
   */
  var cubic = false

  /**
   * main parses flags into kernel lists and options and falls back to every kernel when none was
   * chosen. It removes duplicates, prints the plan, and builds an Organizer; start runs only if
   * prepare returns true and -naive was not given.
   */
  @throws(classOf[java.io.IOException])
  def main(args:Array[String])
        : Unit = {

          // process command line arguments
          val argIt = args.iterator
          var valid = true
          var filename:String = null
          var outfile:String = null
          var logSwitch = false
          var stat = false
          var debug = false
          var quiet = false
          var naive = false
          var limit = 1
          var parallel_n = 1
          // Parsing stops at the first unknown flag or a flag missing its value, since either
          // clears valid, which the loop condition checks.
          while (argIt.hasNext && valid) {
            val s = argIt.next()
            s match {
              case "-f" => if (argIt.hasNext)
                             filename = argIt.next
                           else
                             valid = false
              case "-o" => if (argIt.hasNext)
                             outfile = argIt.next
                           else
                             valid = false
              case "-b" => if (argIt.hasNext)
                             // toInt throws NumberFormatException on a non-numeric value instead
                             // of clearing valid; the same holds for -p.
                             limit = argIt.next.toInt
                           else
                             valid = false
              case "-p" => if (argIt.hasNext)
                             parallel_n = argIt.next.toInt
                           else
                             valid = false
              case "-all" => {
                              // The presets -all, -cubic, -quad and -hd2/sf replace both lists and
                              // discard kernels added by earlier flags. Single-kernel flags
                              // prepend to the current lists instead.
                              krnList = List(sf,st,cf,ct,cfr,af,at,sp,spf,cp,cpr,cpfr,cot,cofr,tai,cd,cd_sub,mcd,mcd_sub)
                              krnlWrite = List(sf,st,str,cf,ct,ctr,at,atr,sp,spr,scasc,cp,cpr,ccasc,cot,cotr,tai,cd,mcd,hd2_type2_sf_1,hd2_type2_sf_2,hd2_type3_sf_1,hd2_type3_sf_2)
                              cubic = true
                            }
              case "-cubic" => {
                              krnList = List(sf,st,cfr,cf,sp,spf,tai)
                              krnlWrite = List(sf,st,str,cf,scasc,tai)
                              cubic = true // cubic
                            }
              case "-quad" => {
                              krnList = List(ct,cfr,at,af,sp,cp,cpr,cpfr,cot,cot,cofr,cd,cd_sub,mcd,mcd_sub)
                              krnlWrite = List(ct,ctr,at,atr,sp,spr,cp,cpr,ccasc,cot,cotr,cd,mcd)
                            }
              case "-hd2/sf" => {
                              krnList = List(hd2_type2_sf_1,hd2_type2_sf_2,hd2_type3_sf_1,hd2_type3_sf_2)
                              krnlWrite = List(hd2_type2_sf_1,hd2_type2_sf_2,hd2_type3_sf_1,hd2_type3_sf_2)
                              cubic = true // cubic
                            }
              case "-sf" => {
                              // Each single-kernel flag puts into krnList the kernels its formula
                              // reaches through eval, and into krnlWrite only the one to output.
                              // Because flags prepend, a later flag's kernels come first.
                              krnList = sf :: krnList
                              krnlWrite = sf :: krnlWrite
                              cubic = true // cubic
                            }
              case "-st" => {
                              // Dependencies are listed callee first, for example sf before st and
                              // cfr before cf.
                              krnList = List(sf,st) ::: krnList
                              krnlWrite = st :: krnlWrite
                              cubic = true // cubic
                            }
              case "-str" => {
                              krnList = sf :: krnList
                              krnlWrite = str :: krnlWrite
                              cubic = true // cubic
                            }
              case "-cf" => {
                              krnList = List(cfr,cf) ::: krnList
                              krnlWrite = cf :: krnlWrite
                              cubic = true // cubic
                            }
              case "-ct" => {
                              // The ct, ctr, at, atr, sp, spr, cp, cpr, ccasc, cot, cotr, cd and
                              // mcd flags leave cubic unchanged.
                              krnList = List(cfr,ct) ::: krnList
                              krnlWrite = ct :: krnlWrite
                            }
              case "-ctr" => {
                              krnList = cfr :: krnList
                              krnlWrite = ctr :: krnlWrite
                            }
              case "-at" => {
                              krnList = List(af,at) ::: krnList
                              krnlWrite = at :: krnlWrite
                            }
              case "-atr" => {
                              krnList = List(af,at) ::: krnList
                              krnlWrite = atr :: krnlWrite
                            }
              case "-sp" => {
                              krnList = sp :: krnList
                              krnlWrite = sp :: krnlWrite
                            }
              case "-spr" => {
                              krnList = sp :: krnList
                              krnlWrite = spr :: krnlWrite
                            }
              case "-scasc" => {
                              krnList = List(sp,spf) ::: krnList
                              krnlWrite = scasc :: krnlWrite
                              cubic = true // cubic
                            }
              case "-cp" => {
                              krnList = List(cpr,cp) ::: krnList
                              krnlWrite = cp :: krnlWrite
                            }
              case "-cpr" => {
                              krnList = cpr :: krnList
                              krnlWrite = cpr :: krnlWrite
                            }
              case "-ccasc" => {
                              krnList = List(cpr,cpfr) ::: krnList
                              krnlWrite = ccasc :: krnlWrite
                            }
              case "-cot" => {
                              krnList = List(cofr,cot) ::: krnList
                              krnlWrite = cot :: krnlWrite
                            }
              case "-cotr" => {
                              krnList = cofr :: krnList
                              krnlWrite = cotr :: krnlWrite
                            }
              case "-tai" => {
                              krnList = tai :: krnList
                              krnlWrite = tai :: krnlWrite
                              cubic = true // cubic
                            }
              case "-cd" => {
                              krnList = List(cd_sub,cd) ::: krnList
                              krnlWrite = cd :: krnlWrite
                            }
              case "-mcd" => {
                              krnList = List(mcd_sub,mcd) ::: krnList
                              krnlWrite = mcd :: krnlWrite
                            }
              case "-size/sf" => {
                              // Both lists get sf and size_sf here, so sf is written out as well.
                              krnList = List(sf, size_sf) ::: krnList
                              krnlWrite = List(sf, size_sf) ::: krnlWrite
                              cubic = true // cubic
                            }
              case "-sqsize/sf" => {
                              krnList = List(sf,size_sf,sqsize_sf) ::: krnList
                              krnlWrite = List(sf,size_sf,sqsize_sf) ::: krnlWrite
                              cubic = true // cubic
                            }
              case "-hd2/type2/sf" => {
                              krnList = List(hd2_type2_sf_1, hd2_type2_sf_2) ::: krnList
                              krnlWrite = List(hd2_type2_sf_1, hd2_type2_sf_2) ::: krnlWrite
                              cubic = true // cubic
                            }
              case "-hd2/type3/sf" => {
                              krnList = List(hd2_type3_sf_1, hd2_type3_sf_2) ::: krnList
                              krnlWrite = List(hd2_type3_sf_1, hd2_type3_sf_2) ::: krnlWrite
                              cubic = true // cubic
                            }
              case "-log" => logSwitch = true
              case "-stat" => stat = true
              case "-debug" => debug = true
              case "-quiet" => quiet = true
              case "-naive" => naive = true
              case _ => valid = false
            }
          }
          // A missing -f file name or a parallelism below 1 invalidates the run, though the kernel
          // plan below is still printed.
          if (filename == null) valid = false
          if (parallel_n < 1) valid = false

          // With no kernel flag, both lists default to every kernel in krnlName except cfr, cofr,
          // cd_sub and mcd_sub, which are computed but not written, and cubic is set.
          if (krnList.isEmpty) {
            krnList = List(sf,st,cf,ct,cfr,af,at,sp,spf,cp,cpr,cpfr,cot,cofr,tai,cd,cd_sub,mcd,mcd_sub,size_sf,sqsize_sf,hd2_type2_sf_1,hd2_type2_sf_2,hd2_type3_sf_1,hd2_type3_sf_2)
            krnlWrite = List(sf,st,str,cf,ct,ctr,at,atr,sp,spr,scasc,cp,cpr,ccasc,cot,cotr,tai,cd,mcd,size_sf,sqsize_sf,hd2_type2_sf_1,hd2_type2_sf_2,hd2_type3_sf_1,hd2_type3_sf_2)
            cubic = true // default is all kernels
          }

          // distinct keeps the first occurrence of each function, so repeated flags or overlapping
          // presets do not schedule a kernel twice.
          krnList = krnList.distinct
          krnlWrite = krnlWrite.distinct

          val start = new java.util.Date
          // starting condition
          val f = new java.text.SimpleDateFormat("' at' HH':'mm':'ss' on 'yyyy'/'MM'/'dd")
          println("Program started" + f.format(start) + "\r\n")
          println("* To calculate the following " + krnList.size + " kernels")
          // foldLeft seeded with 1 serves as a counter that numbers the printed names from 1.
          krnList.foldLeft(1)({(x,y) => println(x + ". " + krnlName(y)) ; x+1})
          println("* To output the following " + krnlWrite.size + " kernels")
          krnlWrite.foldLeft(1)({(x,y) => println(x + ". " + krnlName(y)) ; x+1})
          println("* Prallelism: " + parallel_n)

          if (valid) {
            val organizer = new Organizer(filename,outfile,limit,parallel_n,eval,eval_db,krnList,krnlName,krnlWrite,cubic,logSwitch,stat,debug,quiet,naive)
            // With -naive, prepare still runs but start is skipped.
            if (organizer.prepare && !naive) {
              organizer.start()
            }
          } else {
            println("Invalid arguments.")
          }
        }
}
