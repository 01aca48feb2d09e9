/*
 * Turns a cumulative damage total, sampled over time, into a series of damage-per-second points.
 * sample adds each total to a pruned history and derives one point from the trailing half-second
 * window. snapshot copies the points, and clear resets both lists to the zero origin.
 */
package calvavo.features.targettest

internal class TargetTestDpsSeries {
    private data class Total(val seconds: Float, val damage: Double)
    data class Point(val seconds: Float, val dps: Double)

    private val history = mutableListOf(Total(0f, 0.0))
    private val points = mutableListOf(Point(0f, 0.0))

    fun sample(seconds: Float, damage: Double, force: Boolean = false) {
        require(seconds.isFinite() && seconds >= 0f && damage.isFinite() && damage >= 0.0)
        /**
         * A time that is not after the last kept sample is always dropped, even with force.
         * Samples closer than 0.099 s are dropped unless forced, so the damage check below applies
         * only to kept samples.
         */
        if (seconds <= history.last().seconds || !force && seconds - history.last().seconds < 0.099f) return
        val previous = history.last()
        require(damage >= previous.damage)
        history += Total(seconds, damage)
        // Rate over the trailing half second, interpolating the damage total at the window start.
        val start = maxOf(0f, seconds - 0.5f)
        val first = history.lastOrNull { it.seconds <= start } ?: history.first()
        val second = history.firstOrNull { it.seconds > start } ?: history.last()
        val firstDamage = if (second.seconds == first.seconds) {
            first.damage
        } else {
            // For example, with totals of 20 at 0.4 s and 30 at 0.6 s and a new total of 50 at 1.0
            // s, start is 0.5. The interpolated start total is 25, so the rate is (50 − 25) / 0.5
            // = 50.
            first.damage + (second.damage - first.damage) * (start - first.seconds) / (second.seconds - first.seconds)
        }
        /**
         * Before 0.5 s the window starts at 0 and the rate divides by the elapsed time. That
         * divisor is positive because seconds is after the last kept time.
         */
        points += Point(seconds, (damage - firstDamage) / (seconds - start))
        /**
         * Keeps the last entry at or before start so that the next window can still interpolate
         * its start total.
         */
        while (history.size > 2 && history[1].seconds < start) history.removeAt(0)
    }

    fun snapshot(): List<Point> = points.toList()

    fun clear() {
        history.clear()
        history += Total(0f, 0.0)
        points.clear()
        points += Point(0f, 0.0)
    }
}
