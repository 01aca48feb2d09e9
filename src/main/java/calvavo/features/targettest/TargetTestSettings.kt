/*
 * Holds the immutable configuration for a target-test run and checks it at construction, so an
 * invalid combination fails right away. Callers build instances from the companion's preset lists.
 * resolvedFlybySpeed and airTimeout turn the stored choices into the actual flyby speed and time
 * limit.
 */
package calvavo.features.targettest

internal data class TargetTestSettings(
    val shipShield: Boolean = false,
    val targetSystem: Boolean = false,
    val armor: Float = 1_500f,
    val shieldEfficiency: Float = 1f,
    val flybySpeed: Float = 0f,
    val flybyHull: TargetTestProfile = TargetTestProfile.WOLF,
    val trajectory: TargetTestTrajectory = TargetTestTrajectory.CROSS,
    val playerControl: Boolean = false,
    val originalMount: Boolean = false,
    val mount: TargetTestMount? = null,
    val saturation: Boolean = false,
    val threatCount: Int = 10,
    val airCountMode: Boolean = true,
    val waveCount: Int = 2,
) {
    init {
        // Any value outside these ranges throws IllegalArgumentException. For example, threatCount
        // 0 or waveCount 21 is rejected.
        require(threatCount in 1..200 && waveCount in 1..20)
        require(armor.isFinite() && armor in 0f..1_000_000f)
        require(shieldEfficiency.isFinite() && shieldEfficiency in 0.01f..100f)
        require(flybySpeed.isFinite() && flybySpeed in 0f..2_000f)
        // Only profiles flagged as ship targets may be chosen as the flyby hull.
        require(flybyHull.shipTarget)
        // originalMount may only be true when a mount is also given.
        require(!originalMount || mount != null)
    }

    /** A flyby speed of zero means the hull's own maximum speed. */
    fun resolvedFlybySpeed(): Float =
        if (flybySpeed == 0f) TargetTestShipVariants.resolve(flybyHull.variant)
            .hullSpec.engineSpec.maxSpeed
        else flybySpeed

    companion object {
        val THREAT_COUNTS = listOf(5, 10, 20)
        val FLYBY_HULLS = listOf(
            TargetTestProfile.WOLF, TargetTestProfile.OMEN,
            TargetTestProfile.HAMMERHEAD, TargetTestProfile.SUNDER,
        )
        val ARMOR_PRESETS = listOf(0f, 150f, 300f, 500f, 900f, 1_500f, 1_750f)
        val EFFICIENCY_PRESETS = listOf(0.6f, 0.8f, 1f, 1.2f)
        const val COMBAT_READINESS = 0.7f
        const val AIR_TIMEOUT_SECONDS = 90f

        /**
         * A profile with a wing, saturation mode or an unknown count gets the fixed 90 seconds.
         * Otherwise the limit is count times interval plus 30, never below 90. For example, count
         * 10 with interval 8 gives 10 * 8 + 30 = 110.
         */
        fun airTimeout(profile: TargetTestProfile, saturation: Boolean, count: Int?): Float =
            if (profile.wing != null || saturation || count == null) AIR_TIMEOUT_SECONDS
            else maxOf(AIR_TIMEOUT_SECONDS, count * profile.interval + 30f)
    }
}
