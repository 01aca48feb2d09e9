/*
 * Organises target test profiles into a two-level menu labelled by message keys: four fixed
 * first-level categories, and groups of profiles beneath them. category maps any profile to an
 * index from 0 to 3, and customSlots and visibleGroups both build on that index, so the order of
 * its checks decides where a profile lands. slotGroup maps each catalog kind back to the group key
 * that its picker extends.
 */
package calvavo.features.targettest

internal object TargetTestScenarioGroups {
    /**
     * This order is the order the buttons appear in. visibleGroups filters and, for ships,
     * concatenates these lists without re-sorting them.
     */
    val groups: List<Pair<String, List<TargetTestProfile>>> =
        listOf(
            "targetTest.group.sustained" to listOf(TargetTestProfile.SUSTAINED),
            "targetTest.group.frigates" to
                listOf(TargetTestProfile.CENTURION, TargetTestProfile.MONITOR),
            "targetTest.group.destroyers" to listOf(TargetTestProfile.HAMMERHEAD),
            "targetTest.group.cruisers" to
                listOf(TargetTestProfile.DOMINATOR, TargetTestProfile.AURORA),
            "targetTest.group.capitals" to
                listOf(TargetTestProfile.ONSLAUGHT, TargetTestProfile.PARAGON),
            "targetTest.group.accuracy" to listOf(TargetTestProfile.FLYBY),
            "targetTest.group.missiles" to
                listOf(
                    TargetTestProfile.HARPOON,
                    TargetTestProfile.REAPER,
                    TargetTestProfile.SABOT,
                    TargetTestProfile.ANNIHILATOR,
                    TargetTestProfile.DRAGON,
                ),
            "targetTest.group.fighters" to
                listOf(
                    TargetTestProfile.LONGBOW,
                    TargetTestProfile.DAGGER,
                    TargetTestProfile.PIRANHA,
                    TargetTestProfile.TALON,
                    TargetTestProfile.BROADSWORD,
                ),
        )

    /** A collapsed first level; users enter one kind of scenario at a time. */
    val categories: List<Pair<String, TargetTestProfile>> =
        listOf(
            "targetTest.group.sustained" to TargetTestProfile.SUSTAINED,
            "targetTest.catalog.ships" to TargetTestProfile.CENTURION,
            "targetTest.group.accuracy" to TargetTestProfile.FLYBY,
            "targetTest.catalog.air" to TargetTestProfile.HARPOON,
        )

    /** Stable first level: fixed arenas, ship classes, accuracy, and air targets. */
    fun category(profile: TargetTestProfile): Int =
        when {
            // Checks run in order, so a profile that is both a ship target and moving counts as
            // category 1, never 2.
            profile == TargetTestProfile.SUSTAINED -> 0
            profile.shipTarget -> 1
            profile.moving -> 2
            else -> 3
        }

    /** Only targets whose weapon scope is not fixed expose searchable custom pickers. */
    fun customSlots(profile: TargetTestProfile): List<TargetTestCatalogKind> =
        when (category(profile)) {
            // Category 1 offers a ship picker and category 3 offers missile and wing pickers.
            // Categories 0 and 2 get no custom picker.
            1 -> listOf(TargetTestCatalogKind.SHIP)
            3 -> listOf(TargetTestCatalogKind.MISSILE, TargetTestCatalogKind.WING)
            else -> emptyList()
        }

    /**
     * The when covers every catalog kind, so adding a new kind fails compilation until it is given
     * a group key here.
     */
    fun slotGroup(kind: TargetTestCatalogKind): String =
        when (kind) {
            TargetTestCatalogKind.SHIP -> "targetTest.catalog.ships"
            TargetTestCatalogKind.MISSILE -> "targetTest.group.missiles"
            TargetTestCatalogKind.WING -> "targetTest.group.fighters"
        }

    /** Level two mirrors the user's chosen category instead of showing unrelated buttons. */
    fun visibleGroups(profile: TargetTestProfile): List<Pair<String, List<TargetTestProfile>>> {
        val category = category(profile)
        // Categories 0 and 2 keep no groups, so level two is empty for the sustained and accuracy
        // profiles. Otherwise a group is kept if any of its members shares the profile's category.
        val ordinary = groups.filter { (_, members) ->
            category !in 0..0 && category !in 2..2 && members.any { category(it) == category }
        }
        // For ships, the members of all surviving groups are merged, in group order, into a single
        // entry under the ships catalog key.
        return if (category(profile) == 1) {
            listOf(
                "targetTest.catalog.ships" to ordinary.flatMap { it.second },
            )
        } else {
            // Category 3 gets its surviving groups unchanged, each under its own key.
            ordinary
        }
    }
}
