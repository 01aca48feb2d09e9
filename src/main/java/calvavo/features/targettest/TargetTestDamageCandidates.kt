/*
 * Keeps a grid index of damage sources in 128-unit cells so that a hit position can be matched to
 * one ship and weapon. Each rebuild indexes the new batch together with the batch before it, and
 * infer scans only the cells around the hit.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI
import kotlin.math.ceil
import kotlin.math.floor

internal class TargetTestDamageCandidates {
	data class Candidate(
		val source: ShipAPI,
		val weapon: String?,
		val x: Float,
		val y: Float,
	)

	companion object {
		private const val CELL_SIZE = 128f
	}

	private val cells = HashMap<Pair<Int, Int>, MutableList<Candidate>>()
	/**
	 * Holds only the batch from the last rebuild call, never an older one.
	 */
	private var previous = emptyList<Candidate>()

	// Indexes the current candidates together with the previous batch into grid cells.
	fun rebuild(candidates: List<Candidate>) {
		cells.clear()
		(candidates + previous).filter {
			it.x.isFinite() && it.y.isFinite()
		}.forEach {
			cells.getOrPut(cell(it.x, it.y)) { mutableListOf() }.add(it)
		}
		previous = candidates.toList()
	}

	// Returns the only source/weapon pair within the radius, or null if none or several match.
	fun infer(x: Float, y: Float, radius: Float = 150f): Candidate? {
		if (!x.isFinite() || !y.isFinite() || !radius.isFinite() || radius <= 0f || radius > 512f) return null
		val center = cell(x, y)
		// This is how many cells to scan on each side. With a radius of 150, ceil(150/128) is 2,
		// so a 5x5 block is scanned.
		val size = ceil(radius / CELL_SIZE).toInt()
		return (-size..size).flatMap { dx -> (-size..size).flatMap { dy ->
			cells[center.first + dx to center.second + dy].orEmpty()
		} }.filter { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) <= radius * radius }
			.distinctBy { System.identityHashCode(it.source) to it.weapon }
			.singleOrNull()
	}

	fun clear() {
		cells.clear()
		previous = emptyList()
	}

	private fun cell(x: Float, y: Float) =
		floor(x / CELL_SIZE).toInt() to floor(y / CELL_SIZE).toInt()
}
