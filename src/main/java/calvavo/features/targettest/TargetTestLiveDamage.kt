/*
 * Accumulates live damage and EMP from hits and hands them out as bursts. Each call to hit either
 * queues a one-off burst for the next consume or merges continuous damage per target until a
 * 0.12-second flush. It also keeps running single-hit statistics. The dirty flag marks new data
 * until refreshed is called.
 */
package calvavo.features.targettest

import java.util.IdentityHashMap

internal class TargetTestLiveDamage {
    /**
     * Keyed by identity, so two distinct target objects never share a batch even if they compare
     * equal.
     */
    private val pending = IdentityHashMap<Any, Pending>()
    private val singleHits = mutableListOf<Burst>()

    var singleHitCount = 0L
        private set

    var singleHitMax: Double? = null
        private set

    private var singleHitTotal = 0.0

    val singleHitMean: Double?
        get() = if (singleHitCount > 0) singleHitTotal / singleHitCount else null

    private var elapsed = 0f

    var dirty = true
        private set

    var hits = 0L
        private set

    var bursts = 0L
        private set

    fun hit(target: Any, x: Float, y: Float, channels: TargetTestChannels, continuous: Boolean = false) {
        val damage = hitValid(channels.hull) + hitValid(channels.armor) + hitValid(channels.shield)
        val emp = hitValid(channels.emp)
        // hitValid turns negative or non-finite channel values into zero, so a hit with nothing
        // left is dropped without touching dirty or any counter.
        if (damage <= 0.0 && emp <= 0.0) return
        dirty = true
        hits++
        if (!continuous && damage > 0.0) {
            singleHitCount++
            singleHitTotal += damage
            singleHitMax = maxOf(singleHitMax ?: 0.0, damage)
        }
        // Counters and single-hit stats are updated before this check, so a hit at a non-finite
        // position still counts but produces no burst.
        if (!x.isFinite() || !y.isFinite()) return
        if (!continuous) {
            singleHits += Burst(x, y, damage, emp)
            return
        }
        // Position is overwritten by the latest hit while amounts add up: hits of 3.0 then 5.0 at
        // two points give one burst of 8.0 at the second point.
        val burst = pending.getOrPut(target) { Pending(x, y) }
        burst.x = x
        burst.y = y
        burst.damage += damage
        burst.emp += emp
    }

    fun consume(seconds: Float, force: Boolean = false): List<Burst> {
        require(seconds.isFinite() && seconds >= 0f)
        elapsed += seconds
        // Queued single hits are kept for a later call rather than lost.
        if (!force && seconds == 0f) return emptyList()
        val bursts = mutableListOf<Burst>().apply {
            addAll(singleHits)
            singleHits.clear()
        }
        // Continuous damage is batched per target and flushed at a fixed interval
        if (force || elapsed >= 0.12f) {
            // Resets to zero instead of keeping the remainder: three 0.05-second steps reach 0.15,
            // flush, and restart at 0.
            elapsed = 0f
            bursts += pending.values.map { Burst(it.x, it.y, it.damage, it.emp, continuous = true) }
            pending.clear()
        }
        // Counts bursts handed out, not hits; a flushed batch of many continuous hits adds one.
        this.bursts += bursts.size
        return bursts
    }

    fun refreshed() {
        dirty = false
    }

    fun clear() {
        pending.clear()
        singleHits.clear()
        elapsed = 0f
        dirty = true
        hits = 0
        bursts = 0
        singleHitCount = 0
        singleHitTotal = 0.0
        singleHitMax = null
    }

    private fun hitValid(value: Double): Double = value.takeIf {
        it.isFinite() && it >= 0.0
    } ?: 0.0

    private data class Pending(
        var x: Float,
        var y: Float,
        var damage: Double = 0.0,
        var emp: Double = 0.0
    )

    data class Burst(
        val x: Float,
        val y: Float,
        val damage: Double,
        val emp: Double,
        val continuous: Boolean = false
    )
}
