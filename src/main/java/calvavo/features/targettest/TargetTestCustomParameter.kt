/*
 * Describes each user-editable target test setting with its text key and bounds, reads that
 * setting's current value from a comparison draft, and turns typed text into the matching draft
 * command. parse checks the number against lower(draft) and maximum before building a command, so
 * invalid input yields null rather than a command.
 */
package calvavo.features.targettest

internal enum class TargetTestCustomParameter(
    val key: String,
    val minimum: Float,
    val maximum: Float,
    val integer: Boolean = false
) {
    DISTANCE("targetTest.setup.distance", 300f, 10_000f),
    ARMOR("targetTest.settings.armorShort", 0f, 1_000_000f),
    EFFICIENCY("targetTest.settings.efficiencyShort", 0.01f, 100f),
    SPEED("targetTest.settings.speed", 0f, 2_000f),
    COUNT("targetTest.air.countTitle", 1f, 200f, true),
    WAVES("targetTest.custom.waves", 1f, 20f, true),
    DURATION("targetTest.setup.duration", 1f, 120f);

    /**
     * Distance takes its floor from the draft's profile, so its accepted range changes with the
     * profile; every other entry uses its fixed minimum.
     */
    fun lower(draft: TargetTestComparison): Float =
        if (this == DISTANCE) draft.profile.minimumDistance else minimum

    fun value(draft: TargetTestComparison): Float = when (this) {
        DISTANCE -> draft.distance
        ARMOR -> draft.settings.armor
        EFFICIENCY -> draft.settings.shieldEfficiency
        SPEED -> draft.settings.flybySpeed
        COUNT -> draft.settings.threatCount.toFloat()
        WAVES -> draft.settings.waveCount.toFloat()
        DURATION -> draft.seconds
    }

    fun parse(text: String, draft: TargetTestComparison): TargetTestComparison.Command? {
        val candidate = text.trim().toFloatOrNull() ?: return null
        // Both bounds are inclusive; for integer entries 12.5 fails because 12.0 differs from it,
        // while "12.0" passes and becomes 12.
        if (!candidate.isFinite() || candidate > maximum || candidate < lower(draft) ||
            integer && candidate != candidate.toInt().toFloat()
        ) return null
        return when (this) {
            DISTANCE -> TargetTestComparison.Command.SelectDistance(candidate)
            ARMOR -> TargetTestComparison.Command.Armor(candidate)
            EFFICIENCY -> TargetTestComparison.Command.Efficiency(candidate)
            SPEED -> TargetTestComparison.Command.Speed(candidate)
            COUNT -> TargetTestComparison.Command.SelectThreatCount(candidate.toInt())
            WAVES -> TargetTestComparison.Command.SelectWaveCount(candidate.toInt())
            DURATION -> TargetTestComparison.Command.SelectDuration(candidate)
        }
    }
}
