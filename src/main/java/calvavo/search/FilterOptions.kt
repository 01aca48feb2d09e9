/*
 * Defines the fixed choice lists for search filters, with each entry pairing a value id with a
 * text key. Plain lists serve single facets. Group bundles its choices with an id and full and
 * short title keys. weaponProperties gathers three of those groups into one ordered list.
 */
package calvavo.search

object FilterOptions {
    /**
     * Ids treated as internal; every one except "other" also appears as an entry in weaponTypes.
     */
    val internalTags =
        setOf(
            "other",
            "decorative",
            "launch_bay",
            "built_in",
            "system",
            "station_module",
        )

    val damage =
        listOf(
            "kinetic" to "damage.kinetic",
            "high_explosive" to "damage.highExplosive",
            "energy" to "weaponType.energy",
            "fragmentation" to "damage.fragmentation",
        )

    /**
     * Adds an "other" entry after the four damage entries; + builds a new list, so damage itself
     * stays unchanged.
     */
    val internalDamage = damage + ("other" to "details.damage.other")

    /**
     * The last five ids are mount kinds that also appear in internalTags.
     */
    val weaponTypes =
        listOf(
            "ballistic" to "weaponType.ballistic",
            "energy" to "weaponType.energy",
            "missile" to "weaponType.missile",
            "hybrid" to "weaponType.hybrid",
            "synergy" to "weaponType.synergy",
            "composite" to "weaponType.composite",
            "universal" to "weaponType.universal",
            "decorative" to "details.mount.decorative",
            "launch_bay" to "details.mount.launch_bay",
            "built_in" to "details.mount.built_in",
            "system" to "details.mount.system",
            "station_module" to "details.mount.station_module",
        )

    val firing =
        Group(
            id = "firing",
            title = "filters.firingType",
            shortTitle = "filters.firingTypeShort",
            choices =
                listOf(
                    "projectile" to "firing.projectile",
                    "beam" to "firing.beam",
                ),
        )

    val pointDefense =
        Group(
            id = "pd",
            title = "filters.pointDefense",
            shortTitle = "filters.pointDefenseShort",
            choices =
                listOf(
                    "pd" to "defense.pd",
                    "non_pd" to "defense.nonPd",
                ),
        )

    val ammunition =
        Group(
            id = "ammo",
            title = "filters.ammunition",
            shortTitle = "filters.ammunitionShort",
            choices =
                listOf(
                    "limited" to "ammo.limited",
                    "unlimited" to "ammo.none",
                ),
        )

    /**
     * Holds three property groups in this order; ammoRecovery is defined separately and is not
     * included.
     */
    val weaponProperties = listOf(firing, pointDefense, ammunition)

    val ammoRecovery =
        Group(
            id = "ammo_recovery",
            title = "filters.ammoRecovery",
            shortTitle = "filters.ammoRecoveryShort",
            choices =
                listOf(
                    "regenerating_ammo" to "ammo.selfReload",
                    "finite_ammo" to "ammo.noSelfReload",
                ),
        )

    /**
     * Crew choices are a plain list rather than a Group, so they carry no id or titles of their
     * own.
     */
    val crew =
        listOf(
            "crewed" to "manned.crewed",
            "unmanned" to "manned.unmanned",
        )

    /**
     * Bundles a filter id, full and short title keys, and its ordered value-to-key choices.
     */
    data class Group(
        val id: String,
        val title: String,
        val shortTitle: String,
        val choices: List<Pair<String, String>>,
    )
}
