/*
 * Keeps the mutable filter state of a weapon or fighter picker and answers whether an item passes
 * its damage and range filters. The weapons flag picks which RefitSettings range bounds apply.
 * Callers toggle the shared Flag objects and range values, query the accept methods, and call
 * reset to restore the defaults.
 */
package calvavo.search

import com.fs.starfarer.api.combat.DamageType
import calvavo.configuration.RefitSettings
import calvavo.sources.HullModSourceSelectionMode

open class PickerState(
    val weapons: Boolean,
) {
    /**
     * Lazy so that first use, not the constructor, calls the open createInput, which lets a
     * subclass override run after its own fields exist.
     */
    val input: SearchInputState by lazy { createInput() }

    val presentation: PickerPresentationState = PickerPresentationState()

    var selectedItemGroup: Int? = null

    /**
     * One Flag per DamageType, OTHER included; the getters below hand out these same objects, so
     * toggling one changes the filter.
     */
    private val damage: Map<DamageType, Flag> =
        DamageType.values().associateWith { Flag() }

    val minRange: Int
        get() = if (weapons) RefitSettings.weaponMinRange else RefitSettings.fighterMinRange

    val maxRange: Int
        get() = if (weapons) RefitSettings.weaponMaxRange else RefitSettings.fighterMaxRange

    val kineticDamage: Flag get() = damage.getValue(DamageType.KINETIC)
    val heDamage: Flag get() = damage.getValue(DamageType.HIGH_EXPLOSIVE)
    val energyDamage: Flag get() = damage.getValue(DamageType.ENERGY)
    val fragDamage: Flag get() = damage.getValue(DamageType.FRAGMENTATION)

    /**
     * Seeded from the settings at construction; reset seeds them again.
     */
    var lowerRange: Float = minRange.toFloat()
    var upperRange: Float = maxRange.toFloat()

    var selectedDesignTypes: Set<String> = emptySet()
    var selectedSourceModIds: Set<String> = emptySet()
    val sourceBrowse: SourceBrowseState = SourceBrowseState()
    var sourceSelectionMode: HullModSourceSelectionMode = HullModSourceSelectionMode.EXCLUSIVE
    val knownDesignGroups = linkedMapOf<String, List<String>>()
    val knownDesignGroupNames = linkedMapOf<String, String>()
    var availability: Availability = Availability.ALL

    /**
     * An availability button is lit when its value is the chosen one, or when ALL is chosen and
     * its option is allowed.
     */
    fun availabilitySelected(value: Availability, allowed: Boolean = true): Boolean =
        availability == value || availability == Availability.ALL && allowed

    // Clicking the value that is already chosen reverts to ALL.
    fun toggleAvailability(value: Availability) {
        availability = if (availability == value) Availability.ALL else value
    }

    protected open fun createInput(): SearchInputState = SearchInputState()

    /**
     * Reads null when zero or several types are selected; setting it replaces the whole set.
     */
    var selectedDesignType: String?
        get() = selectedDesignTypes.singleOrNull()
        set(value) {
            selectedDesignTypes = if (value != null) setOf(value) else emptySet()
        }

    var selectedSourceModId: String?
        get() = selectedSourceModIds.singleOrNull()
        set(value) {
            selectedSourceModIds = if (value != null) setOf(value) else emptySet()
        }

    fun acceptsDamage(type: DamageType): Boolean {
        val enabled = damage[type]
        if (enabled != null && !enabled.isEnabled) return false

        // OTHER damage passes only while every listed damage filter is enabled
        if (type == DamageType.OTHER) {
            return FilterOptions.damage.all {
                damage.getValue(DamageType.valueOf(it.first.uppercase())).isEnabled
            }
        }

        return true
    }

    /**
     * A bound at or past its limit means no bound: with minRange 0 and lowerRange 0 every value
     * passes the lower side, while lowerRange 500 rejects 400.
     */
    fun acceptsRange(value: Float): Boolean =
        (lowerRange <= minRange || value >= lowerRange) &&
                (upperRange >= maxRange || value <= upperRange)

    open fun reset() {
        input.reset()
        selectedItemGroup = null
        damage.values.forEach { it.isEnabled = true }
        lowerRange = minRange.toFloat()
        upperRange = maxRange.toFloat()
        sourceBrowse.clearQuery()
        selectedSourceModId = null
        selectedDesignTypes = emptySet()
        availability = Availability.ALL
    }
}
