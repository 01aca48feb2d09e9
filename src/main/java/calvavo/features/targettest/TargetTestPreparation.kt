package calvavo.features.targettest

import kotlin.math.ceil

internal class TargetTestPreparation {
    var elapsed = 0f
        private set

    val ready: Boolean
        get() = elapsed >= 5f

    /**
     * Rounds remaining time up and clamps it, e.g. 4.2 s left gives 3 and 0.3 s gives 1.
     */
    val numeral: Int
        get() = ceil(5f - elapsed).toInt().coerceIn(1, 3)

    fun advance(seconds: Float) {
        // Rejects negative or non-finite steps, so elapsed only grows until reset.
        require(seconds.isFinite() && seconds >= 0f)
        elapsed += seconds
    }

    fun reset() {
        elapsed = 0f
    }
}
