/*
 * Turns the picker state objects for weapons, fighter wings and hull mods into criteria values and
 * passes them to SelectionEngine for matching. Weapon and wing criteria share one
 * CommonSelectionCriteria built by common(). Hull mod criteria are built separately and carry no
 * damage or range fields. Each accepts overload builds a fresh snapshot on every call, so it
 * always reads the state's current values.
 */
package calvavo.features.filtering

import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WingRole
import calvavo.features.hullmod.HullModListMode
import calvavo.features.hullmod.HullModState
import calvavo.features.picker.WeaponState
import calvavo.features.picker.WingState
import calvavo.search.CommonSelectionCriteria
import calvavo.search.HullModSelectionCriteria
import calvavo.search.PickerState
import calvavo.search.SelectionEngine
import calvavo.search.WeaponSelectionCriteria
import calvavo.search.WingSelectionCriteria

/**
 * Snapshots picker UI state into selection criteria for [SelectionEngine].
 */
object FeatureSelection {
    /**
     * Every DamageType the state accepts is collected in enum declaration order, which linkedSetOf
     * keeps. The lowerRange and upperRange pair feeds the absolute bounds, while minRange and
     * maxRange feed the effective bounds.
     */
    private fun common(state: PickerState) = CommonSelectionCriteria(
        query = state.input.searchQuery(),
        itemGroup = state.selectedItemGroup,
        sourceMods = state.selectedSourceModIds,
        designs = state.selectedDesignTypes,
        damage = DamageType.values().filterTo(linkedSetOf()) { state.acceptsDamage(it) },
        lowerRange = state.lowerRange,
        upperRange = state.upperRange,
        minRange = state.minRange,
        maxRange = state.maxRange
    )

    /**
     * similarReferenceId is null when the similar-weapons toggle is off or when no reference
     * weapon is set. The toggle check wraps the whole nullable chain.
     */
    fun snapshot(state: WeaponState) = WeaponSelectionCriteria(
        common = common(state),
        kind = state.weaponKind,
        projectile = state.projectileWeapons.isEnabled,
        beam = state.beamWeapons.isEnabled,
        pd = state.pdWeapons.isEnabled,
        nonPd = state.nonpdWeapons.isEnabled,
        ammo = state.ammoWeapons.isEnabled,
        unlimitedAmmo = state.nonAmmoWeapons.isEnabled,
        excludedReference = state.similarityReference?.weaponId.takeIf { state.similarWeapons.isEnabled },
        favorites = state.favoriteWeaponIds,
        ammoRecovery = state.ammoRecovery
    )

    /**
     * Roles are gathered the same way as damage types: every WingRole the state accepts, in
     * declaration order.
     */
    fun snapshot(state: WingState) = WingSelectionCriteria(
        common = common(state),
        roles = WingRole.values().filterTo(linkedSetOf()) { state.acceptsRole(it) },
        manned = state.manned.isEnabled,
        unmanned = state.unmanned.isEnabled,
        favorites = state.favoriteWingIds
    )

    /**
     * listMode holds a single value, so favouritesOnly and blacklistedOnly are never both true.
     * Any other mode leaves both false.
     */
    fun snapshot(state: HullModState) = HullModSelectionCriteria(
        query = state.input.searchQuery(),
        itemGroup = state.selectedItemGroup,
        favoritesOnly = state.listMode == HullModListMode.FAVORITES,
        blacklistOnly = state.listMode == HullModListMode.BLACKLIST,
        favorites = state.favoriteIds,
        blacklist = state.blacklistedIds,
        sources = state.selectedHullModSourceIds,
        types = state.selectedHullModTypes,
        designs = state.selectedHullModDesigns
    )

    /**
     * except and groups go to SelectionEngine.accepts unchanged. Testing a long list of specs this
     * way rebuilds the criteria once per spec.
     */
    fun accepts(
        spec: WeaponSpecAPI,
        state: WeaponState,
        except: SelectionEngine.Facet? = null,
        groups: SelectionEngine.Groups = SelectionEngine.Groups.EMPTY
    ): Boolean = SelectionEngine.accepts(spec, snapshot(state), except, groups)

    fun accepts(
        spec: FighterWingSpecAPI,
        state: WingState,
        except: SelectionEngine.Facet? = null,
        groups: SelectionEngine.Groups = SelectionEngine.Groups.EMPTY
    ): Boolean = SelectionEngine.accepts(spec, snapshot(state), except, groups)

    fun accepts(
        spec: HullModSpecAPI,
        state: HullModState,
        except: SelectionEngine.Facet? = null,
        groups: SelectionEngine.Groups = SelectionEngine.Groups.EMPTY
    ): Boolean = SelectionEngine.accepts(spec, snapshot(state), except, groups)
}
