/*
 * Evaluates a symmetric matrix of formulas at (x, y) with BnEval, scales each entry, and writes
 * one text row per class to a train or test file. All diagonal values are computed first, because
 * both scalings need them before any row is written.
 */
import scala.collection.mutable.Map
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.DecimalFormat
import math.sqrt

class TableMaker(
		val formula: Map[(Int, Int), Bn],
		val labels: Map[Int, String],
		val x: Double, val y: Double, // 変数
		val filename: String,  // 出力ファイル名
		val allocate: Array[Int],
		val rcount: Int // 繰り返し回数
		) {
	/**
	 * With normalisation, entry (i, j) is divided by sqrt(d_i)·sqrt(d_j), so diagonal entries
	 * become 1; otherwise each entry is divided by the largest diagonal value.
	 */
	val normal = filename.contains("-norm") // ファイル名に"-norm"が含まれればtrue
	val dim = labels.size  // 分類クラス数
	val df = new DecimalFormat("###0.0000000000")
	val e = new BnEval(x, y)

	def generate = {
		val train = new OutputStreamWriter(new FileOutputStream(filename + "-" + rcount + ".train"), "utf-8")
		val test = new OutputStreamWriter(new FileOutputStream(filename + "-" + rcount + ".test"), "utf-8")
		var diagonal: Map[Int, Double] = Map() // 対角成分の値を格納
		var maxDiagonal: Double = 0.0

		val allocIt = allocate.iterator
		// 対角成分を計算
		for (i <- 0 until dim) {
			val a = e.eval(formula(i, i))
			diagonal += (i -> a)
			maxDiagonal = if (a > maxDiagonal) a else maxDiagonal
		}

		for (i <- 0 until dim) {
			// allocate must hold at least dim values; 0 sends the row to train and any other value
			// sends it to test.
			val w = if (allocIt.next == 0) train else test // 配列allocateに応じて出力先を振り分け

			w.write(labels(i) + " 0:" + (i + 1))
			// Only keys with first index ≤ second are read, so this lower part mirrors them. For
			// example, row 2, column 0 reads key (0, 2).
			for (j <- 0 to i) {
				w.write(" " + (j + 1) + ":")
				val key = (j, i)
				val f = e.eval(formula(key))
				val s = if (normal) df.format((f / sqrt(diagonal(i))) / sqrt(diagonal(j))) 
				        else        df.format(f / maxDiagonal)
				w.write(s)
			}
			for (j <- i + 1 until dim) {
				w.write(" " + (j + 1) + ":")
				val key = (i, j)
				val f = e.eval(formula(key))
				val s = if (normal) df.format((f / sqrt(diagonal(i))) / sqrt(diagonal(j))) 
				        else        df.format(f / maxDiagonal)
				w.write(s)
			}
			// Each row ends with CRLF.
			w.write("\r\n")
		}

		train.close
		test.close
	}
}
