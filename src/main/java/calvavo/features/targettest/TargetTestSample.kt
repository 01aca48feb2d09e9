/*
 * Describes one weapon loadout run for a target test, with its firing window and settling bounds
 * checked at construction. withTiming derives a copy that either keeps observing remnant death
 * work or trims settling to a fixed fraction of the firing time.
 */
package calvavo.features.targettest

/**
 * A single target test loadout variant.
 */
internal data class TargetTestSample(
    val weaponId: String,
    val variantId: String,
    val slotId: String,
    val kind: Kind,
    val firingSeconds: Float = 10f,
    val minimumSettlingSeconds: Float = 3f,
    val maximumSettlingSeconds: Float = 3f,
    val boundedTail: Boolean = false,
    /** Explicit weapon id for weapon-picker samples; empty uses slot routing. */
    val weaponSource: String = "",
    /** Whether this sample shows remnant/death work instead of suppressing it. */
    val observeTail: Boolean = true,
    /** Enables the native point defense behaviour for this sample. */
    val nativePointDefense: Boolean = false
) {
    enum class Kind {
        PROJECTILE,
        BEAM,
        MISSILE
    }
    /**
     * Rejects NaN, infinite or non-positive firing time, and any settling range that is negative
     * or inverted. The constructor and every copy run these checks.
     */
    init {
        require(firingSeconds.isFinite() && firingSeconds > 0f)
        require(minimumSettlingSeconds.isFinite() && minimumSettlingSeconds >= 0f)
        require(maximumSettlingSeconds.isFinite() && maximumSettlingSeconds >= minimumSettlingSeconds)
    }
    /** Keeps the same attack/disable measurement but observes or suppresses remnant death work. */
    fun withTiming(firing: Float, longTail: Boolean): TargetTestSample = if (longTail)
        /**
         * A long tail keeps the existing settling bounds and only forces observation. Otherwise
         * settling is pinned to one fifth of the firing time, so firing 10 gives a minimum and
         * maximum of 2, with the tail bounded and unobserved.
         */
        copy(
            firingSeconds = firing,
            observeTail = true
        )
    else
        copy(
            firingSeconds = firing,
            minimumSettlingSeconds = firing * 0.2f,
            maximumSettlingSeconds = firing * 0.2f,
            boundedTail = true,
            observeTail = false
        )
}
