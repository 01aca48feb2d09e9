/*
 * Tracks hull loss that the damage callbacks do not explain by comparing each sample with the
 * previous one. A sample for a different entity only resets the baseline.
 */
package calvavo.features.targettest

internal class TargetTestDamageCoverage {
	private var target: Any? = null
	private var hitpoints = 0.0
	private var reported = 0.0
	var unexplained = 0.0
		private set
	var unknown = false
		private set

	fun arm(entity: Any, hp: Double, callbackHull: Double) {
		target = entity
		hitpoints = hp
		reported = callbackHull
	}

	// Accumulates hull loss that the reported callback damage does not account for.
	fun sample(entity: Any, hp: Double, callbackHull: Double) {
		if (target !== entity) {
			arm(entity, hp, callbackHull)
			return
		}
		if (hp.isFinite() && callbackHull.isFinite() && hitpoints.isFinite() && reported.isFinite()) {
			val actual = (hitpoints - hp).coerceAtLeast(0.0)
			val callback = (callbackHull - reported).coerceAtLeast(0.0)
			// If hull drops from 100 to 70 while the callbacks report 20, this adds 10. Negative
			// differences count as zero.
			unexplained += (actual - callback).coerceAtLeast(0.0)
		} else {
			unknown = true
		}
		arm(entity, hp, callbackHull)
	}

	fun clear() {
		target = null
		hitpoints = 0.0
		reported = 0.0
		unexplained = 0.0
		unknown = false
	}
}
