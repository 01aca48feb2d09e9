/*
 * Models each UI-requested mutation as an immutable data class under one sealed interface, so a
 * handler can match them exhaustively with when and commands with equal fields compare equal.
 */
package calvavo.ui.input

import calvavo.compatibility.ValueBorderKind
import calvavo.features.hullmod.HullModMark
import calvavo.persistence.ItemGroupKind

/** A mutation requested by UI input. */
sealed interface UiCommand {
    /** Moves one item's value-border tier in the given direction. */
    data class AdjustValueBorderTier(
        val kind: ValueBorderKind,
        val itemId: String,
        val direction: Int,
        val targetToken: String? = null,
    ) : UiCommand

    /**
     * Carries both slot and weapon, so the favorite is identified by that pair.
     */
    data class ToggleWeaponFavorite(
        val slotKey: String,
        val weaponId: String,
    ) : UiCommand

    data class ToggleWingFavorite(
        val wingId: String,
    ) : UiCommand

    data class ToggleHullModMark(
        val hullmodId: String,
        val mark: HullModMark,
    ) : UiCommand

    data class ToggleItemGroup(
        val kind: ItemGroupKind,
        val group: Int,
        val itemId: String,
    ) : UiCommand
}
