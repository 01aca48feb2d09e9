/*
 * Decides whether each damage event on a target is excluded and why. begin pushes the target's
 * alive state before a hit, and decide pops the latest one, so the calls must pair up. arm and
 * decide record deaths.
 */
package calvavo.features.targettest

import java.util.ArrayDeque
import java.util.IdentityHashMap

internal class TargetTestDamageGate {
	enum class Exclusion { SELF, OTHER, UNKNOWN, AFTER_DEATH, DEATH_INTERNAL }

	private val dead = IdentityHashMap<Any, Boolean>()
	private val hits = IdentityHashMap<Any, ArrayDeque<Boolean>>()

	fun begin(target: Any, alive: Boolean) {
		hits.getOrPut(target) { ArrayDeque() }.addLast(alive)
	}

	fun arm(target: Any, alive: Boolean) {
		dead[target] = !alive
	}

	fun decide(target: Any, alive: Boolean, self: Boolean, other: Boolean, owned: Boolean): Exclusion? {
		val before = hits[target]?.pollLast()
		if (self) return Exclusion.SELF
		if (other) return Exclusion.OTHER
		if (!owned) return Exclusion.UNKNOWN
		// If the target was not alive when begin was called, the hit is excluded.
		if (before == false) return if (dead[target] == true) Exclusion.AFTER_DEATH else Exclusion.DEATH_INTERNAL
		if (dead[target] == true) return Exclusion.AFTER_DEATH
		if (!alive) dead[target] = true
		return null
	}

	fun clear() {
		dead.clear()
		hits.clear()
	}
}
