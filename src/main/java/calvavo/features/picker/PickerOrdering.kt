/*
 * Turns picker candidate lists into display order. Weapons and wings are first kept only if
 * SelectionEngine accepts them against a FeatureSelection snapshot of the state, then handed to
 * the matching sort function, which callers holding already filtered lists may call directly.
 * Weapon ordering builds one Prepared row per spec holding every sort key, sorts once with a
 * chained comparator, and can return similarity evidence alongside the list. Wing ordering only
 * moves grouped and favorite wings forward.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.features.details.AdvancedWeaponRules
import calvavo.features.details.WeaponSimilarity
import calvavo.features.details.WeaponSimilarity.Batch
import calvavo.features.details.WeaponSimilarity.Match
import calvavo.features.filtering.FeatureSelection
import calvavo.search.SelectionEngine
import calvavo.search.SelectionEngine.Groups

object PickerOrdering {
    /** Applies the selected filters, similarity, and sort order to raw weapon specs. */
    fun orderWeapons(
        specs: List<WeaponSpecAPI>,
        state: WeaponState,
        groups: Groups = Groups.EMPTY
    ): List<WeaponSpecAPI> {
        val criteria = FeatureSelection.snapshot(state)
        val matches = specs.filter { SelectionEngine.accepts(it, criteria, groups = groups) }
        return sortWeapons(matches, state, groups)
    }

    /**
         * Ordered weapons plus the similarity evidence keyed by weapon ID.
         *
         * The evidence is null when no similarity reference is active.
         */
        internal data class WeaponOrder(val items: List<WeaponSpecAPI>, val evidence: Batch?)

    /** Orders pre-filtered weapons without filtering them again. */
    fun sortWeapons(
        matches: List<WeaponSpecAPI>,
        state: WeaponState,
        groups: Groups = Groups.EMPTY
    ): List<WeaponSpecAPI> = evaluateWeapons(matches, state, groups).items

        /** Orders rows and keeps the similarity evidence of the rows that produced the order. */
        internal fun evaluateWeapons(
            matches: List<WeaponSpecAPI>,
            state: WeaponState,
            groups: Groups = Groups.EMPTY,
            valueBorderRanks: Map<String, Int> = emptyMap()
        ): WeaponOrder {
        val similarityReference = state.similarityReference
        // The reference counts only while similar-weapon mode is enabled, so a stored reference
        // with the mode off leaves order and evidence untouched.
        val reference = similarityReference.takeIf { state.similarWeapons.isEnabled }
        val favorite = state.favoriteWeaponIds.isNotEmpty()
        // Group membership affects order only when the presentation asks for groups first;
        // otherwise every row gets grouped = false.
        val groupedIds = groups.grouped.takeIf { state.presentation.groupFirst }.orEmpty()
            // With no ordering key active, the input list comes back as is and no similarity
            // evidence is built.
            if (
                reference == null &&
                !favorite &&
                groupedIds.isEmpty() &&
                !state.sameSizeFirst &&
                state.sortMode == WeaponSortMode.NONE
        ) return WeaponOrder(matches, null)
        val referenceFeatures = reference?.let(WeaponSimilarity::extract)
        // Each spec's features are extracted and matched against the reference only when a
        // reference exists, so without one every match is null.
        val prepared = matches.map { spec ->
                val match = referenceFeatures?.let { WeaponSimilarity.match(WeaponSimilarity.extract(spec), it) }
            Prepared(
                spec = spec,
                match = match,
                favorite = favorite && state.favoriteWeaponIds.contains(spec.weaponId),
                grouped = spec.weaponId in groupedIds,
                size = state.sameSizeFirst && spec.size == state.slotSize,
                value = when {
                    // Specs missing from valueBorderRanks rank as 0, e.g. ranks 3 and 1 plus one
                    // missing ID sort descending as 3, 1, then the missing one.
                    state.sortMode == WeaponSortMode.VALUE_BORDERS ->
                        valueBorderRanks[spec.weaponId]?.toFloat() ?: 0f
                    state.sortMode == WeaponSortMode.NONE -> 0f
                    else -> AdvancedWeaponRules.weaponSortValue(spec, state.sortMode)
                }
            )
        }
            // Evidence exists exactly when reference features do, and then every Prepared row has
            // a non-null match, which the non-null assertion relies on.
            val evidence = referenceFeatures?.let { reference ->
                Batch(
                    reference.id,
                    prepared.associate { it.spec.weaponId to it.match!! },
                    matches.size + 1,
                    reference
                )
            }
        // Keys apply in priority order: similar matches, favorites, grouped, same size as the
        // slot, sort value, then proximity. sortedWith is stable, so full ties keep input order.
        val ordered = prepared.sortedWith(
            compareByDescending<Prepared> { it.match?.similar == true }
                .thenByDescending { it.favorite }
                .thenByDescending { it.grouped }
                .thenByDescending { it.size }
                .thenComparator { a, b ->
                    val av = a.value
                    val bv = b.value
                    // A missing value sorts after any present value in both directions; only
                    // present values follow the chosen direction.
                    when {
                        av == null && bv == null -> 0
                        av == null -> 1
                        bv == null -> -1
                        state.sortDirection == WeaponSortDirection.ASCENDING -> av.compareTo(bv)
                        else -> bv.compareTo(av)
                    }
                }
                .thenComparator { a, b ->
                    val first = a.match?.proximity
                    val second = b.match?.proximity
                    // Proximity breaks ties only when both rows have a match; otherwise the pair
                    // stays tied.
                    if (first != null && second != null) WeaponSimilarity.compare(first, second) else 0
                }
        ).map { it.spec }
            return WeaponOrder(ordered, evidence)
        }

    /** Applies the selected wing filters, then group and favorite priority. */
    fun orderWings(
        specs: List<FighterWingSpecAPI>,
        state: WingState,
        groups: Groups = Groups.EMPTY
    ): List<FighterWingSpecAPI> {
        val criteria = FeatureSelection.snapshot(state)
        val matches = specs.filter { SelectionEngine.accepts(it, criteria, groups = groups) }
        return sortWings(matches, state, groups)
    }

    /** Moves grouped wings first when enabled, then favorite wings. */
    fun sortWings(
        matches: List<FighterWingSpecAPI>,
        state: WingState,
        groups: Groups = Groups.EMPTY
    ): List<FighterWingSpecAPI> {
        // Group ordering runs before the favorite pass, so the later favorite pass decides which
        // wings end up first.
        val groupsFirst = if (state.presentation.groupFirst)
            SelectionEngine.groupFirst(matches, groups.grouped) { it.id }
        else matches
        return SelectionEngine.favoriteFirst(groupsFirst, state.favoriteWingIds) { it.id }
    }

        /**
         * Holds every sort key for one weapon so each key is computed once per spec rather than on
         * every comparison.
         */
        private data class Prepared(
            val spec: WeaponSpecAPI,
            val match: Match?,
            val favorite: Boolean,
            val grouped: Boolean,
            val size: Boolean,
            val value: Float?
        )
}
