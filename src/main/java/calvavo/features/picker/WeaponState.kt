/*
 * Holds the weapon picker's filter, sort and similarity state on top of PickerState. Sort
 * direction is remembered per mode in a map, and the ammo-recovery choice is only exposed while
 * the ammo-only filter combination is active. Callers use applyDisplayOptions to drop choices that
 * are no longer shown, reset to clear everything, and clearFilters to clear filters only.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.features.details.WeaponSimilarity
import calvavo.persistence.WeaponSortPreferences
import calvavo.search.Availability
import calvavo.search.Flag
import calvavo.search.PickerState
import calvavo.search.SearchInputState
import calvavo.search.SearchTags
import java.util.EnumMap

class WeaponState : PickerState(true) {
	override fun createInput(): SearchInputState = SearchTags.inputState()
	var filtersVisible: Boolean = true
	var sourcePanelOpen: Boolean = false
	var advancedOpen: Boolean = true
	var sameSizeFirst: Boolean = false
	var slotSize: WeaponAPI.WeaponSize? = null
	var weaponKind: WeaponAPI.WeaponType? = null

	// With no single type chosen, every offered type shows as selected.
	internal fun weaponTypeSelected(type: WeaponAPI.WeaponType, offered: Set<WeaponAPI.WeaponType>): Boolean =
		weaponKind == type || weaponKind == null && type in offered

	// Clicking the chosen type clears it only while more than one type is offered.
	internal fun toggleWeaponType(type: WeaponAPI.WeaponType, offered: Set<WeaponAPI.WeaponType>) {
		weaponKind = if (weaponKind == type) { if (offered.size > 1) null else type } else type
	}
	// projectile, beam, PD, non-PD, ammo, non-ammo toggles
	private val switches = List(6) { Flag() }
	/**
	 * Null means no recovery preference; it is kept only while the ammo-only filter is active, see
	 * ammoRecovery.
	 */
	private var recovery: Boolean? = null
	val similarWeapons = Flag(false)
	var sortMode: WeaponSortMode = WeaponSortMode.NONE
	private val sortDirections = EnumMap<WeaponSortMode, WeaponSortDirection>(WeaponSortMode::class.java)
	var sortDropdownOpen: Boolean = false
	internal var similarityBatch: WeaponSimilarity.Batch? = null
	var similarityReference: WeaponSpecAPI? = null
		set(value) { field = value; similarityBatch = null }
	var favoriteSlotKey: String? = null
	var favoriteWeaponIds: Set<String> = emptySet()
	val projectileWeapons: Flag get() = switches[0]
	val beamWeapons: Flag get() = switches[1]
	val pdWeapons: Flag get() = switches[2]
	val nonpdWeapons: Flag get() = switches[3]
	val ammoWeapons: Flag get() = switches[4]
	val nonAmmoWeapons: Flag get() = switches[5]
	/**
	 * True only for the ammo-only combination: ammo on and non-ammo off.
	 */
	val ammoRecoveryEnabled: Boolean get() = ammoWeapons.isEnabled && !nonAmmoWeapons.isEnabled
	var ammoRecovery: Boolean?
		get() = if (ammoRecoveryEnabled) recovery else null
		set(value) { recovery = value.takeIf { ammoRecoveryEnabled } }
	fun normalizeAmmoRecovery() { if (!ammoRecoveryEnabled) recovery = null }
	/**
	 * Modes with no stored direction sort descending.
	 */
	fun sortDirectionFor(mode: WeaponSortMode): WeaponSortDirection = sortDirections[mode] ?: WeaponSortDirection.DESCENDING
	var sortDirection: WeaponSortDirection
		get() = sortDirectionFor(sortMode)
		set(value) { sortDirections[sortMode] = value }
	internal fun applyDisplayOptions(available: Collection<WeaponSortMode>, showAmmoRecovery: Boolean): Boolean {
		var changed = false
		// For example, if DPS is selected but only NONE and DPH are offered, the mode falls back
		// to NONE and the dropdown closes.
		if (sortMode !in available) { sortMode = WeaponSortMode.NONE; changed = true }
		if (applyAmmoRecoveryVisibility(showAmmoRecovery)) changed = true
		if (changed) sortDropdownOpen = false
		return changed
	}
	internal fun applyAmmoRecoveryVisibility(visible: Boolean): Boolean {
		if (!visible && recovery != null) {
			recovery = null
			return true
		}
		return false
	}
	internal fun restoreSortPreferences() {
		// Saved entries are matched by enum name, and entries naming an unknown mode or direction
		// are skipped.
		val saved = WeaponSortPreferences.snapshot()
		sortDirections.clear()
		saved.forEach { (rawMode, rawDirection) ->
			val mode = WeaponSortMode.values().firstOrNull { it.name == rawMode } ?: return@forEach
			val direction = WeaponSortDirection.values().firstOrNull { it.name == rawDirection } ?: return@forEach
			sortDirections[mode] = direction
		}
	}
	override fun reset() {
		super.reset()
		switches.forEach { it.isEnabled = true }
		recovery = null
		sortMode = WeaponSortMode.NONE
		sortDirections.clear()
		sortDropdownOpen = false
		similarityReference = null
		favoriteSlotKey = null
		favoriteWeaponIds = emptySet()
		filtersVisible = true
		sourcePanelOpen = false
		advancedOpen = true
		slotSize = null
		weaponKind = null
	}
	fun clearFilters() {
		// Unlike reset, this keeps the sort settings, similarity reference, favorites, slot size
		// and panel visibility.
		super.reset()
		switches.forEach { it.isEnabled = true }
		recovery = null
		advancedOpen = true
		availability = Availability.ALL
		weaponKind = null
	}
}
