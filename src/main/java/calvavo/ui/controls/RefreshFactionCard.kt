/*
 * Rebuilds the faction card for one filter group from the session's current choice and pushes it
 * into the card binding. The chosen id is matched against the group's factions. With no choice,
 * the entry uses id "all" and the localized "faction.all" name. With an id that matches no
 * faction, it shows the "faction.unavailable" label, an empty badge and the accent colour.
 */
package calvavo.ui.controls

import calvavo.api.dialogs.FactionEntry
import calvavo.api.search.FilterGroup
import calvavo.api.ui.UiUpdateStatus
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette

internal class RefreshFactionCard(
    private val region: MountedFilterRegion,
    private val group: FilterGroup,
    private val binding: ItemCardBinding
) : () -> Unit {
    override fun invoke() {
        val id = region.session.choice(group.id)
        val value = group.factions?.firstOrNull { it.id == id }
        // The card is shown as active only when an id is chosen, and the session revision is
        // passed along with it.
        val status = binding.update(
            FactionCardControl.card(
                FactionEntry(
                    id ?: "all",
                    value?.name ?: if (id == null) I18n.text("faction.all") else I18n.text("faction.unavailable"),
                    value?.badge ?: "",
                    value?.color ?: UiPalette.accent(),
                    description = value?.description ?: ""
                ),
                id != null
            ),
            region.session.revision
        )
        // A FAILED status makes check throw IllegalStateException; every other status is accepted.
        check(status != UiUpdateStatus.FAILED)
    }
}
