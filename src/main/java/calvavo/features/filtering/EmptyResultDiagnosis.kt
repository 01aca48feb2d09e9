/*
 * Turns an empty refit picker list into a one-line localized hint about which filters emptied it.
 * The public weapons, wings and hullmods entry points each collect the facets active in their
 * picker state and build selection criteria from that state once. Each then hands explain a
 * counter that runs SelectionEngine.accepts over every spec for a given facet. explain picks the
 * facet with the largest count, or lists them all, and facetName renders each facet with its
 * current setting. Weapons and wings share their general facets through common, while hull mods
 * build their own list.
 */
package calvavo.features.filtering

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WingRole
import calvavo.features.hullmod.HullModListMode
import calvavo.features.hullmod.HullModState
import calvavo.features.picker.WeaponState
import calvavo.features.picker.WingState
import calvavo.localization.I18n
import calvavo.search.HullModSelectionCriteria
import calvavo.search.PickerState
import calvavo.search.SelectionEngine
import calvavo.search.WeaponSelectionCriteria
import calvavo.search.WingSelectionCriteria
import calvavo.sources.SourceChoices

/**
 * Explains an empty picker result by naming the active filters, using the same
 * [SelectionEngine.accepts] predicate that produced the list.
 */
internal object EmptyResultDiagnosis {

    /**
     * Returns the facet whose removal recovers the most items, or lists all active facets
     * when no single removal recovers anything.
     */
    private fun explain(
        size: Int,
        activeFilters: List<SelectionEngine.Facet>,
        state: PickerState,
        recoveredBy: (SelectionEngine.Facet) -> Int,
    ): String {
        // An empty spec list means no filter is to blame, so the hint says there are no candidates
        // and no counts are run.
        if (size == 0) return I18n.text("results.noCandidates")

        // Calls recoveredBy once per active facet, and each call is a full pass over the specs.
        // maxByOrNull keeps the first of equal counts, so list order breaks ties: with SEARCH 0,
        // SOURCE 3 and RANGE 3, SOURCE wins with 3.
        val recoverable = activeFilters
            .map { facet -> facet to recoveredBy(facet) }
            .maxByOrNull { (_, count) -> count }
        // A null result means there are no active facets. A best count of zero means no single
        // facet accounts for the empty list. Both cases fall through.
        if (recoverable != null && recoverable.second > 0) {
            return I18n.text(
                "results.removeFacet",
                "facet" to facetName(recoverable.first, state),
                "count" to recoverable.second,
            )
        }

        // With specs present but no active facets there is nothing to name, so the no-candidates
        // text is reused.
        if (activeFilters.isEmpty()) return I18n.text("results.noCandidates")
        // Every active facet is listed in the order the caller added them, joined by the localized
        // separator.
        val facets = activeFilters.joinToString(I18n.text("results.facetSeparator")) {
            facetName(it, state)
        }
        return I18n.text("results.noOverlap", "facets" to facets)
    }

    /** Facet label, with its current value where one is available. */
    internal fun facetName(facet: SelectionEngine.Facet, state: PickerState): String {
        // This when has no else branch, so a new Facet entry fails to compile until it gets a
        // label here.
        val name = when (facet) {
            SelectionEngine.Facet.SEARCH -> I18n.text("results.facet.search")
            SelectionEngine.Facet.SOURCE -> I18n.text("results.facet.source")
            SelectionEngine.Facet.KIND -> I18n.text("results.facet.kind")
            SelectionEngine.Facet.PROPERTIES -> I18n.text("results.facet.properties")
            SelectionEngine.Facet.DAMAGE -> I18n.text("results.facet.damage")
            SelectionEngine.Facet.RANGE -> I18n.text("results.facet.range")
            SelectionEngine.Facet.SIMILAR -> I18n.text("results.facet.similar")
            SelectionEngine.Facet.ROLE -> I18n.text("results.facet.role")
            SelectionEngine.Facet.CREW -> I18n.text("results.facet.crew")
            SelectionEngine.Facet.LIST_MODE -> I18n.text("results.facet.list_mode")
            SelectionEngine.Facet.BLACKLIST -> I18n.text("results.facet.blacklist")
            SelectionEngine.Facet.TYPE -> I18n.text("results.facet.type")
            SelectionEngine.Facet.DESIGN -> I18n.text("results.facet.design")
            SelectionEngine.Facet.ITEM_GROUP -> I18n.text("groups.button")
        }
        // Value is null whenever the state is not the subtype that owns the facet, for example
        // KIND on a WingState. SIMILAR and BLACKLIST reach the else branch, so they show only
        // their label.
        val value = when (facet) {
            SelectionEngine.Facet.SEARCH -> state.input.currentSearch.trim()
            // Hull mod states list their raw source ids sorted so the text is stable. Other states
            // use the labels that SourceChoices reports.
            SelectionEngine.Facet.SOURCE -> when (state) {
                is HullModState -> state.selectedHullModSourceIds.sorted().joinToString("/")
                else -> SourceChoices.activeLabels(state).joinToString("/")
            }
            SelectionEngine.Facet.KIND -> (state as? WeaponState)
                ?.weaponKind
                ?.let {
                    when (it) {
                        WeaponAPI.WeaponType.BALLISTIC -> I18n.text("weaponType.ballistic")
                        WeaponAPI.WeaponType.ENERGY -> I18n.text("weaponType.energy")
                        WeaponAPI.WeaponType.MISSILE -> I18n.text("weaponType.missile")
                        else -> it.name
                    }
                }
            // Names each disabled toggle. ammoRecovery has three values: true adds the
            // no-self-reload text, false adds the self-reload text, and null adds nothing. An
            // empty join becomes null so no excluded wrapper is shown.
            SelectionEngine.Facet.PROPERTIES -> (state as? WeaponState)?.run {
                listOf(
                    if (!projectileWeapons.isEnabled) I18n.text("firing.projectile") else null,
                    if (!beamWeapons.isEnabled) I18n.text("firing.beam") else null,
                    if (!pdWeapons.isEnabled) I18n.text("defense.pd") else null,
                    if (!nonpdWeapons.isEnabled) I18n.text("defense.nonPd") else null,
                    if (!ammoWeapons.isEnabled) I18n.text("ammo.limited") else null,
                    if (!nonAmmoWeapons.isEnabled) I18n.text("ammo.unlimited") else null,
                    ammoRecovery?.let {
                        I18n.text(if (it) "ammo.noSelfReload" else "ammo.selfReload")
                    },
                ).filterNotNull().joinToString("/").ifEmpty { null }?.let {
                    I18n.text("results.excluded", "value" to it)
                }
            }
            // Uses the same pattern for the four damage toggles, which every state has: only
            // disabled types are named, and they are wrapped as excluded.
            SelectionEngine.Facet.DAMAGE -> listOf(
                if (!state.kineticDamage.isEnabled) I18n.text("damage.kinetic") else null,
                if (!state.heDamage.isEnabled) I18n.text("damage.highExplosive") else null,
                if (!state.energyDamage.isEnabled) I18n.text("details.damage.energy") else null,
                if (!state.fragDamage.isEnabled) I18n.text("damage.fragmentation") else null,
            ).filterNotNull().joinToString("/").ifEmpty { null }?.let {
                I18n.text("results.excluded", "value" to it)
            }
            // Bounds are truncated, not rounded, so a range of 250.9 to 800.2 reads 250–800.
            SelectionEngine.Facet.RANGE ->
                "${state.lowerRange.toInt()}–${state.upperRange.toInt()}"
            // Walks every WingRole and keeps those whose flag is off, mapping each to its label.
            // The inner when covers all five roles with no else.
            SelectionEngine.Facet.ROLE -> (state as? WingState)?.run {
                WingRole.values()
                    .filterNot { roleFlag(it).isEnabled }
                    .joinToString("/") {
                        when (it) {
                            WingRole.INTERCEPTOR -> I18n.text("wingRole.interceptor")
                            WingRole.FIGHTER -> I18n.text("wingRole.fighter")
                            WingRole.BOMBER -> I18n.text("wingRole.bomber")
                            WingRole.ASSAULT -> I18n.text("wingRole.assault")
                            WingRole.SUPPORT -> I18n.text("wingRole.support")
                        }
                    }
                    .ifEmpty { null }
                    ?.let { I18n.text("results.excluded", "value" to it) }
            }
            SelectionEngine.Facet.CREW -> (state as? WingState)?.let {
                listOf(
                    if (!it.manned.isEnabled) I18n.text("manned.crewed") else null,
                    if (!it.unmanned.isEnabled) I18n.text("manned.unmanned") else null,
                ).filterNotNull().joinToString("/").ifEmpty { null }?.let { value ->
                    I18n.text("results.excluded", "value" to value)
                }
            }
            // NORMAL maps to null, leaving just the label, though hullmods only adds this facet
            // for other modes.
            SelectionEngine.Facet.LIST_MODE -> (state as? HullModState)?.listMode?.let {
                when (it) {
                    HullModListMode.FAVORITES -> I18n.text("results.mode.favorites")
                    HullModListMode.BLACKLIST -> I18n.text("results.mode.blacklist")
                    else -> null
                }
            }
            // Types and designs are sorted so the same selection always gives the same text.
            SelectionEngine.Facet.TYPE -> (state as? HullModState)?.selectedHullModTypes
                ?.sorted()
                ?.joinToString("/")
            SelectionEngine.Facet.DESIGN -> (state as? HullModState)?.selectedHullModDesigns
                ?.sorted()
                ?.joinToString("/")
            SelectionEngine.Facet.ITEM_GROUP -> state.selectedItemGroup?.toString()
            else -> null
        }
        // A blank value, such as an empty trimmed search, leaves the label on its own.
        return if (value.isNullOrBlank()) name else I18n.text("results.facetValue", "facet" to name, "value" to value)
    }

    /**
     * Builds the facets that weapons and wings share. Their order here is the order explain lists
     * them in, and also its tie-break order.
     */
    private fun common(state: PickerState): List<SelectionEngine.Facet> = buildList {
        if (state.selectedItemGroup != null) add(SelectionEngine.Facet.ITEM_GROUP)
        if (state.input.currentSearch.isNotBlank()) add(SelectionEngine.Facet.SEARCH)
        // Either chosen mod ids or chosen design types count as one SOURCE facet.
        if (state.selectedSourceModIds.isNotEmpty() || state.selectedDesignTypes.isNotEmpty()) {
            add(SelectionEngine.Facet.SOURCE)
        }
        if (!state.kineticDamage.isEnabled || !state.heDamage.isEnabled || !state.energyDamage.isEnabled ||
            !state.fragDamage.isEnabled
        ) add(SelectionEngine.Facet.DAMAGE)
        // RANGE is active only when a bound has moved inside the full span, for example lowerRange
        // 100 with minRange 0.
        if (state.lowerRange > state.minRange || state.upperRange < state.maxRange) add(SelectionEngine.Facet.RANGE)
    }

    fun weapons(
        specs: List<WeaponSpecAPI>,
        state: WeaponState,
        groups: SelectionEngine.Groups = SelectionEngine.Groups.EMPTY,
    ): String {
        // Criteria are built once and reused for every facet count, so all counts judge the same
        // settings.
        val criteria: WeaponSelectionCriteria = FeatureSelection.snapshot(state)
        val activeFacets = buildList {
            addAll(common(state))
            if (state.weaponKind != null) add(SelectionEngine.Facet.KIND)
            // Any one of the six property toggles switched off makes PROPERTIES active.
            if (listOf(
                    state.projectileWeapons,
                    state.beamWeapons,
                    state.pdWeapons,
                    state.nonpdWeapons,
                    state.ammoWeapons,
                    state.nonAmmoWeapons,
                ).any { !it.isEnabled }
            ) add(SelectionEngine.Facet.PROPERTIES)
            // SIMILAR needs both the toggle and a reference weapon; the toggle alone does not make
            // it active.
            if (state.similarWeapons.isEnabled && state.similarityReference != null) {
                add(SelectionEngine.Facet.SIMILAR)
            }
        }
        // Cost is one accepts call per spec per active facet.
        return explain(specs.size, activeFacets, state) { facet ->
            specs.count { SelectionEngine.accepts(it, criteria, facet, groups) }
        }
    }

    fun wings(
        specs: List<FighterWingSpecAPI>,
        state: WingState,
        groups: SelectionEngine.Groups = SelectionEngine.Groups.EMPTY,
    ): String {
        val criteria: WingSelectionCriteria = FeatureSelection.snapshot(state)
        val activeFacets = buildList {
            addAll(common(state))
            // ROLE is active when any role flag is off, and CREW is active when either crew toggle
            // is off.
            if (WingRole.values().any { !state.roleFlag(it).isEnabled }) add(SelectionEngine.Facet.ROLE)
            if (!state.manned.isEnabled || !state.unmanned.isEnabled) add(SelectionEngine.Facet.CREW)
        }
        return explain(specs.size, activeFacets, state) { facet ->
            specs.count { SelectionEngine.accepts(it, criteria, facet, groups) }
        }
    }

    fun hullmods(
        specs: List<HullModSpecAPI>,
        state: HullModState,
        groups: SelectionEngine.Groups = SelectionEngine.Groups.EMPTY,
    ): String {
        // Hull mods skip common: they get no damage or range facets, and their SOURCE facet
        // depends only on hull mod source ids.
        val criteria: HullModSelectionCriteria = FeatureSelection.snapshot(state)
        val activeFacets = buildList {
            if (state.selectedItemGroup != null) add(SelectionEngine.Facet.ITEM_GROUP)
            if (state.input.currentSearch.isNotBlank()) add(SelectionEngine.Facet.SEARCH)
            if (state.selectedHullModSourceIds.isNotEmpty()) add(SelectionEngine.Facet.SOURCE)
            if (state.selectedHullModTypes.isNotEmpty()) add(SelectionEngine.Facet.TYPE)
            if (state.selectedHullModDesigns.isNotEmpty()) add(SelectionEngine.Facet.DESIGN)
            if (state.listMode != HullModListMode.NORMAL) add(SelectionEngine.Facet.LIST_MODE)
            // BLACKLIST is added only outside blacklist mode, and only when at least one id is
            // blacklisted.
            if (state.listMode != HullModListMode.BLACKLIST && state.blacklistedIds.isNotEmpty()) {
                add(SelectionEngine.Facet.BLACKLIST)
            }
        }
        // Uses the same counting callback as weapons and wings, applied with hull mod criteria.
        return explain(specs.size, activeFacets, state) { facet -> specs.count { spec ->
            SelectionEngine.accepts(spec, criteria, facet, groups)
        } }
    }
}
