/*
 * Turns a faction entry into an item card and draws it into a layout cell through the shared card
 * binding. The card keeps the entry's id, name, badge, enabled state, color and description, and
 * takes its selected flag from the caller.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI

import calvavo.api.dialogs.FactionEntry
import calvavo.api.ui.ItemCard
import calvavo.geometry.LayoutRect

internal object FactionCardControl {
  fun card(entry: FactionEntry, selected: Boolean): ItemCard =
    ItemCard(
      entry.id,
      entry.name,
      entry.badge,
      selected = selected,
      enabled = entry.enabled,
      color = entry.color,
      description = entry.description,
    )

  fun render(
    row: FilterRow,
    cell: LayoutRect,
    entry: FactionEntry,
    selected: Boolean,
    action: () -> Unit,
  ): List<ButtonAPI> = ItemCardBinding.render(row, cell, card(entry, selected), action = action)
}
