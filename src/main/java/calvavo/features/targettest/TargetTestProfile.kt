/*
 * Describes the target-test presets and the custom targets built at runtime, and classifies each
 * one from its own fields. A profile is a ship target (by variant), a missile or wing air-defense
 * target, the SUSTAINED target, or the moving FLYBY target. The derived flags compare the profile
 * against companion constants using data-class equality and check whether missile or wing is set.
 * These flags then choose the variant, display name, distance floor and interval.
 */
package calvavo.features.targettest

import calvavo.localization.I18n

/**
 * Together with the private constructor, this keeps copy() private, so profiles come only from the
 * companion constants or factories.
 */
@ConsistentCopyVisibility
internal data class TargetTestProfile private constructor(
    val name: String,
    val labelKey: String,
    val variant: String = "dominator_Assault",
    val missile: String? = null,
    val wing: String? = null,
    val customName: String? = null,
    val customBomber: Boolean = false
) {
    /**
     * Only FLYBY counts as moving, so its own "wolf_Assault" variant is ignored here and the hull
     * comes from settings.flybyHull instead.
     */
    fun targetVariant(settings: TargetTestSettings): String =
        if (moving) settings.flybyHull.variant else variant
    val defaultTargetSystem: Boolean
        get() = this == CENTURION || fortressTarget
    /**
     * Any profile whose shipTarget flag is false can never offer a target system, even if it holds
     * a variant.
     */
    val supportsTargetSystem: Boolean
        get() = shipTarget
    /**
     * Data-class equality compares every field, so a factory-built ship can never match these
     * presets.
     */
    val fortressTarget: Boolean
        get() = this == MONITOR || this == PARAGON
    /**
     * Factory ship profiles pass this check because they set neither missile nor wing. SUSTAINED
     * still carries the default variant but is excluded by name.
     */
    val shipTarget: Boolean
        get() = this != SUSTAINED && !airDefense && !moving

    // Ship targets prefer the hull name; any lookup failure falls back to the localized label.
    fun displayName(): String =
        customName ?: if (shipTarget) runCatching {
            TargetTestShipVariants.resolve(variant).hullSpec.hullName
        }.getOrNull() ?: I18n.text(labelKey) else I18n.text(labelKey)

    /**
     * Covers the four preset bomber wings plus any factory wing built with bomber = true.
     */
    val bomber: Boolean
        get() = this in listOf(LONGBOW, DAGGER, TRIDENT, PIRANHA) || customBomber
    val moving: Boolean
        get() = this == FLYBY
    /**
     * Each preset and factory sets at most one of missile or wing, so either field alone marks air
     * defense.
     */
    val airDefense: Boolean
        get() = missile != null || wing != null
    val minimumDistance: Float
        get() = if (this == ONSLAUGHT || this == PARAGON) 500f else 300f

    /**
     * NaN and infinite values fail isFinite, and the range includes both ends. For PARAGON, 300 is
     * rejected, while 500 and 10000 are accepted.
     */
    fun acceptsDistance(distance: Float): Boolean = distance.isFinite() &&
        distance in minimumDistance..10_000f
    /**
     * Missile profiles get 1, and every other profile, wings included, gets 3.
     */
    val interval: Float
        get() = if (missile == null) 3f else 1f

    companion object {
        /**
         * Has the same variant as DOMINATOR and differs from it only in name and label key.
         */
        val SUSTAINED = TargetTestProfile("SUSTAINED", "targetTest.profile.sustained")
        val CENTURION = TargetTestProfile(
            "CENTURION", "targetTest.profile.centurion", "centurion_Assault"
        )
        val MONITOR = TargetTestProfile(
            "MONITOR", "targetTest.profile.monitor", "monitor_Escort"
        )
        val WOLF = TargetTestProfile("WOLF", "targetTest.profile.wolf", "wolf_Assault")
        val OMEN = TargetTestProfile("OMEN", "targetTest.profile.omen", "omen_PD")
        val BRAWLER = TargetTestProfile(
            "BRAWLER", "targetTest.profile.brawler", "brawler_Assault"
        )
        val ENFORCER = TargetTestProfile(
            "ENFORCER", "targetTest.profile.enforcer", "enforcer_Assault"
        )
        val SUNDER = TargetTestProfile(
            "SUNDER", "targetTest.profile.sunder", "sunder_Assault"
        )
        val AURORA = TargetTestProfile(
            "AURORA", "targetTest.profile.aurora", "aurora_Assault"
        )
        val DOMINATOR = TargetTestProfile("DOMINATOR", "targetTest.profile.dominator")
        val HAMMERHEAD = TargetTestProfile(
            "HAMMERHEAD", "targetTest.profile.hammerhead", "hammerhead_Balanced"
        )
        val ONSLAUGHT = TargetTestProfile(
            "ONSLAUGHT", "targetTest.profile.onslaught", "onslaught_Standard"
        )
        val PARAGON = TargetTestProfile(
            "PARAGON", "targetTest.profile.paragon", "paragon_Raider"
        )
        /**
         * Its variant field is never used by targetVariant.
         */
        val FLYBY = TargetTestProfile("FLYBY", "targetTest.profile.flyby", "wolf_Assault")
        val HARPOON = TargetTestProfile(
            "HARPOON", "targetTest.profile.harpoon", missile = "harpoon_single"
        )
        val REAPER = TargetTestProfile(
            "REAPER", "targetTest.profile.reaper", missile = "reaper"
        )
        val SABOT = TargetTestProfile(
            "SABOT", "targetTest.profile.sabot", missile = "sabot_single"
        )
        val SWARMER = TargetTestProfile(
            "SWARMER", "targetTest.profile.swarmer", missile = "swarmer"
        )
        val SALAMANDER = TargetTestProfile(
            "SALAMANDER", "targetTest.profile.salamander", missile = "salamanderpod"
        )
        val ANNIHILATOR = TargetTestProfile(
            "ANNIHILATOR", "targetTest.profile.annihilator", missile = "annihilator"
        )
        val ATROPOS = TargetTestProfile(
            "ATROPOS", "targetTest.profile.atropos", missile = "atropos_single"
        )
        val DRAGON = TargetTestProfile(
            "DRAGON", "targetTest.profile.dragon", missile = "dragon"
        )
        val TALON = TargetTestProfile(
            "TALON", "targetTest.profile.talon", wing = "talon_wing"
        )
        val BROADSWORD = TargetTestProfile(
            "BROADSWORD", "targetTest.profile.broadsword", wing = "broadsword_wing"
        )
        val GLADIUS = TargetTestProfile(
            "GLADIUS", "targetTest.profile.gladius", wing = "gladius_wing"
        )
        val WASP = TargetTestProfile(
            "WASP", "targetTest.profile.wasp", wing = "wasp_wing"
        )
        val LONGBOW = TargetTestProfile(
            "LONGBOW", "targetTest.profile.longbow", wing = "longbow_wing"
        )
        val DAGGER = TargetTestProfile(
            "DAGGER", "targetTest.profile.dagger", wing = "dagger_wing"
        )
        val TRIDENT = TargetTestProfile(
            "TRIDENT", "targetTest.profile.trident", wing = "trident_wing"
        )
        val PIRANHA = TargetTestProfile(
            "PIRANHA", "targetTest.profile.piranha", wing = "piranha_wing"
        )

        /**
         * Every entry is within the 10000 cap. The 300 entry fails acceptsDistance for ONSLAUGHT
         * and PARAGON because their floor is 500.
         */
        val DISTANCES = listOf(300f, 500f, 700f, 900f, 1000f, 1200f, 1500f)

        /**
         * Builds a new array on every call in a fixed order. Factory-built profiles are never
         * included.
         */
        fun values(): Array<TargetTestProfile> = arrayOf(
            SUSTAINED, CENTURION, MONITOR, WOLF, OMEN, BRAWLER, ENFORCER, SUNDER,
            AURORA, DOMINATOR, HAMMERHEAD, ONSLAUGHT, PARAGON, FLYBY, HARPOON,
            REAPER, SABOT, SWARMER, SALAMANDER, ANNIHILATOR, ATROPOS, DRAGON,
            TALON, BROADSWORD, GLADIUS, WASP, LONGBOW, DAGGER, TRIDENT, PIRANHA
        )

        /**
         * All custom ships share the same name and label key, so two of them are equal only when
         * id and title also match. They get the 300 distance floor and no default target system.
         */
        fun ship(id: String, title: String): TargetTestProfile =
            TargetTestProfile(
                "CUSTOM_SHIP",
                "targetTest.catalog.customShip",
                id,
                customName = title
            )

        /**
         * Setting missile makes this an air-defense target with the 1 interval.
         */
        fun missile(id: String, title: String): TargetTestProfile =
            TargetTestProfile(
                "CUSTOM_MISSILE",
                "targetTest.catalog.customMissile",
                missile = id,
                customName = title
            )

        /**
         * The bomber argument is the only way a custom wing reaches the bomber flag.
         */
        fun wing(id: String, title: String, bomber: Boolean): TargetTestProfile =
            TargetTestProfile(
                "CUSTOM_WING",
                "targetTest.catalog.customWing",
                wing = id,
                customName = title,
                customBomber = bomber
            )
    }
}
