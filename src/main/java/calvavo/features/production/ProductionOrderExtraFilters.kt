/*
 * Keeps the extra filter settings for the ship, weapon and fighter blueprint browsers, one State
 * per browser panel, and describes each filter as a Definition whose lambdas read, toggle, test,
 * reset and report that State. definitions(browser) chooses the filters for a browser by its name.
 * groups() turns them into source-tag groups for display, and select/choose send clicks back
 * through the Definition with the same id. predicate() copies the State once and returns a matcher
 * for weapon, hull and wing specs.
 */
package calvavo.features.production

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WingRole
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.api.ui.UiVisibility
import calvavo.configuration.RefitSettings
import calvavo.features.filtering.FeatureSelection
import calvavo.features.picker.WeaponState
import calvavo.localization.I18n
import calvavo.search.FilterOptions
import calvavo.search.Flag
import calvavo.search.FilterSelection
import calvavo.search.SelectionEngine
import calvavo.search.WingRoleOptions
import calvavo.sources.SourceCatalogs

object ProductionOrderExtraFilters {
    const val RANGE = "extra:range"

    /**
     * A null in any nullable field means that filter is off; a value keeps only specs that match
     * it.
     */
    class State {
        val weapon = WeaponState()

        var crewed: Boolean? = null
        var phase: Boolean? = null
        var wingRole: WingRole? = null
        var wingCrewed: Boolean? = null
        var nativeWingTypes: Set<String> = emptySet()
    }

    enum class Control { BUTTONS, RANGE }

    /**
     * selected and select take an index into choices. A RANGE control uses the weapon range bounds
     * and not the button lambdas.
     */
    class Definition(
        val id: String,
        val title: String,
        val choices: List<Pair<String, String>>,
        val diagnosticKey: String,
        val control: Control = Control.BUTTONS,
        val selected: (State, Int) -> Boolean,
        val select: (State, Int) -> Unit,
        val active: (State) -> Boolean,
        val reset: (State) -> Unit,
        val value: (State) -> Any?
    )

    /**
     * Weak keys let an entry go once its panel is no longer referenced elsewhere; clear() drops
     * every entry.
     */
    private val states = WeakHashMap<UIPanelAPI, State>()

    private val weaponDefinitions = listOf(
        flags("extra:damage", "filters.damageType", "damage", FilterOptions.damage) {
            listOf(it.weapon.kineticDamage, it.weapon.heDamage, it.weapon.energyDamage, it.weapon.fragDamage)
        },
        Definition(
            RANGE,
            "filters.range",
            listOf("range" to "filters.range"),
            "range",
            Control.RANGE,
            { _, _ -> false },
            { _, _ -> },
            { it.weapon.lowerRange > it.weapon.minRange || it.weapon.upperRange < it.weapon.maxRange },
            {
                it.weapon.lowerRange = it.weapon.minRange.toFloat()
                it.weapon.upperRange = it.weapon.maxRange.toFloat()
            },
            { listOf(it.weapon.lowerRange, it.weapon.upperRange) }
        ),
        flags("extra:${FilterOptions.firing.id}", FilterOptions.firing.title, "firing", FilterOptions.firing.choices) {
            listOf(it.weapon.projectileWeapons, it.weapon.beamWeapons)
        },
        flags(
            "extra:${FilterOptions.pointDefense.id}",
            FilterOptions.pointDefense.title,
            "pointDefense",
            FilterOptions.pointDefense.choices
        ) {
            listOf(it.weapon.pdWeapons, it.weapon.nonpdWeapons)
        },
        flags(
            "extra:${FilterOptions.ammunition.id}",
            FilterOptions.ammunition.title,
            "ammo",
            FilterOptions.ammunition.choices
        ) {
            listOf(it.weapon.ammoWeapons, it.weapon.nonAmmoWeapons)
        },
        optional(
            "extra:ammo_recovery",
            FilterOptions.ammoRecovery.title,
            "ammoRecovery",
            FilterOptions.ammoRecovery.choices,
            listOf(true, false),
            { it.weapon.ammoRecovery },
            { state, value -> state.weapon.ammoRecovery = value }
        )
    )

    /**
     * Each optional filter pairs its choices with values by index, so the first choice (manned,
     * phase) maps to true and the second to false.
     */
    private val shipDefinitions = listOf(
        optional(
            "extra:crew",
            "filters.manned",
            "shipCrewed",
            FilterOptions.crew,
            listOf(true, false),
            { it.crewed },
            { state, value -> state.crewed = value }
        ),
        optional(
            "extra:phase",
            "production.phase",
            "phase",
            listOf("phase" to "production.phaseShip", "non_phase" to "production.nonPhaseShip"),
            listOf(true, false),
            { it.phase },
            { state, value -> state.phase = value }
        )
    )

    private val wingDefinitions = listOf(
        optional(
            "wing-roles",
            "production.type",
            "wingRole",
            WingRoleOptions.labels.map { (role, label) -> role.name to label },
            WingRoleOptions.labels.keys.toList(),
            { it.wingRole },
            { state, value -> state.wingRole = value }
        ),
        optional(
            "wing-crew",
            "filters.manned",
            "wingCrewed",
            FilterOptions.crew,
            listOf(true, false),
            { it.wingCrewed },
            { state, value -> state.wingCrewed = value }
        )
    )

    /**
     * Ids must be unique, because definition() uses singleOrNull and returns null when an id is
     * duplicated.
     */
    private val definitions = weaponDefinitions + shipDefinitions + wingDefinitions

    fun state(browser: UIPanelAPI): State = states.getOrPut(browser) { State() }

    fun clear() = states.clear()

    /**
     * Every filter except ammo recovery is always enabled. Ammo recovery needs both the setting
     * and the weapon state's own flag.
     */
    fun enabled(id: String, state: State): Boolean = id != "extra:ammo_recovery"
        || RefitSettings.showWeaponAmmoRecoveryFilter && state.weapon.ammoRecoveryEnabled

    /**
     * A flag filter is active while any flag is off; reset turns every flag back on.
     */
    private fun flags(
        id: String,
        title: String,
        key: String,
        choices: List<Pair<String, String>>,
        read: (State) -> List<Flag>
    ): Definition = Definition(id, title, choices, key,
        selected = { state, index -> FilterSelection.implicitOptionSelected(read(state).map(Flag::isEnabled), index) },
        select = { state, index -> read(state).let { flags -> flags.getOrNull(index)?.let { FilterSelection.select(flags, it) } } },
        active = { state -> read(state).any { !it.isEnabled } },
        reset = { state -> read(state).forEach { it.isEnabled = true } },
        value = { state -> read(state).map(Flag::isEnabled) })

    /**
     * Example: with phase = true the list becomes [true, false], so only index 0 shows as
     * selected. With phase null every entry is true, so every choice shows as selected.
     */
    private fun <T> optional(
        id: String,
        title: String,
        key: String,
        choices: List<Pair<String, String>>,
        values: List<T>,
        read: (State) -> T?,
        write: (State, T?) -> Unit
    ): Definition = Definition(id, title, choices, key,
        selected = { state, index ->
            FilterSelection.implicitOptionSelected(
                values.map { read(state) == null || read(state) == it },
                index
            )
        },
        // Choosing the value that is already set clears the filter.
        select = { state, index -> values.getOrNull(index)?.let { write(state, if (read(state) == it) null else it) } },
        active = { state -> read(state) != null },
        reset = { write(it, null) },
        value = { state -> read(state)?.let { (it as? Enum<*>)?.name ?: it } })

    fun definition(id: String): Definition? = definitions.singleOrNull { it.id == id }

    fun isExtra(id: String): Boolean = definition(id) != null

    fun control(id: String): Control = definition(id)?.control ?: Control.BUTTONS

    fun definitions(browser: String): List<Definition> = when (browser) {
        "FighterBlueprintBrowser" -> wingDefinitions
        "WeaponBlueprintBrowser" -> weaponDefinitions
        "ShipBlueprintBrowser" -> shipDefinitions
        else -> emptyList()
    }

    /**
     * When the ammo recovery setting is off, that group is collapsed and not removed, so its id
     * still resolves.
     */
    fun visibility(id: String): UiVisibility =
        if (id == "extra:ammo_recovery" && !RefitSettings.showWeaponAmmoRecoveryFilter) UiVisibility.COLLAPSED
        else UiVisibility.VISIBLE

    private fun group(id: String, title: String, choices: List<Pair<String, String>>) =
        ProductionOrderSourceTags.Group(
            id,
            I18n.text(title),
            choices.map { (entryId, key) -> SourceCatalogs.Entry(entryId, I18n.text(key)) },
            ProductionOrderSourceTags.Role.TYPE,
            visibility(id)
        )

    fun groups(browser: String): List<ProductionOrderSourceTags.Group> =
        definitions(browser).map { group(it.id, it.title, it.choices) }

    /**
     * Returns false for an unknown id, a disabled filter or an index outside choices, such as the
     * -1 that select passes for an unknown entry.
     */
    fun choose(state: State, id: String, index: Int): Boolean {
        val definition = definition(id) ?: return false
        if (enabled(id, state) && index in definition.choices.indices) {
            definition.select(state, index)
            // Ammo recovery state is normalised after every accepted click, whichever filter
            // changed.
            state.weapon.normalizeAmmoRecovery()
            return true
        }
        return false
    }

    fun select(state: State, group: ProductionOrderSourceTags.Group, entryId: String) {
        definition(group.id)?.let {
            // An entryId that is not found gives -1, so choose rejects it and nothing changes.
            choose(state, group.id, it.choices.indexOfFirst { choice -> choice.first == entryId })
        }
    }

    /**
     * An unknown group or entry reads as not selected.
     */
    fun selected(state: State, group: ProductionOrderSourceTags.Group, entryId: String): Boolean {
        val definition = definition(group.id) ?: return false
        val index = definition.choices.indexOfFirst { it.first == entryId }
        return index >= 0 && definition.selected(state, index)
    }

    /**
     * A hull counts as automated if it has the tag or lists the built-in mod with the same id. A
     * null builtInMods list counts as empty.
     */
    fun automated(spec: ShipHullSpecAPI): Boolean =
        spec.hasTag("automated") || (spec.builtInMods ?: emptyList()).contains("automated")

    fun phase(spec: ShipHullSpecAPI): Boolean =
        spec.isPhase || (spec.hints ?: emptySet()).contains(ShipHullSpecAPI.ShipTypeHints.PHASE)

    /**
     * crewed = true keeps only hulls that are not automated, and crewed = false keeps only
     * automated ones. This is the same test that predicate() applies to hulls.
     */
    fun acceptsShip(spec: ShipHullSpecAPI, state: State): Boolean = (state.crewed == null || state.crewed == !automated(spec)) &&
        (state.phase == null || state.phase == phase(spec))

    /**
     * Collapsed filters are ignored, so a hidden ammo recovery value never marks the browser as
     * filtered.
     */
    fun active(browser: String, state: State): Boolean =
        definitions(browser).any { visibility(it.id) != UiVisibility.COLLAPSED && it.active(state) }

    fun accepts(spec: Any, state: State): Boolean = predicate(state).invoke(spec)

    /**
     * The state values are read once, when this is called, so later changes to State do not reach
     * the returned lambda; call again to pick them up. The ammo recovery visibility is applied
     * before the weapon snapshot, so the snapshot follows the current setting. Spec types other
     * than weapon, hull and wing always pass.
     */
    fun predicate(state: State): (Any) -> Boolean {
        state.weapon.applyAmmoRecoveryVisibility(RefitSettings.showWeaponAmmoRecoveryFilter)
        val weapon = FeatureSelection.snapshot(state.weapon)
        val crewed = state.crewed
        val phase = state.phase
        val wingRole = state.wingRole
        val wingCrewed = state.wingCrewed
        return { spec ->
            when (spec) {
                is WeaponSpecAPI -> SelectionEngine.weaponCharacteristics(spec, weapon)
                is ShipHullSpecAPI -> (crewed == null || crewed == !automated(spec)) &&
                    (phase == null || phase == phase(spec))
                is FighterWingSpecAPI -> (wingRole == null || wingRole == spec.role) &&
                    (wingCrewed == null || wingCrewed == SelectionEngine.wingCrewed(spec))
                else -> true
            }
        }
    }

    /**
     * nativeWingTypes belongs to no Definition, so it is cleared here separately.
     */
    fun reset(state: State) {
        definitions.forEach { it.reset(state) }
        state.nativeWingTypes = emptySet()
    }

    /**
     * Entries are keyed by diagnosticKey, which differs even where titles are shared (shipCrewed
     * and wingCrewed), so no value overwrites another.
     */
    fun diagnostic(state: State): Map<String, Any?> = definitions.associate { it.diagnosticKey to it.value(state) }
}
