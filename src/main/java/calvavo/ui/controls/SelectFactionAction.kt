/*
 * Callback that writes a chosen faction selection's id into the session as the faction for its
 * filter group.
 */
package calvavo.ui.controls

import calvavo.api.dialogs.FactionSelection
import calvavo.api.search.FilterGroup

private class SelectFactionAction(
    private val region: MountedFilterRegion,
    private val group: FilterGroup,
    private val value: FactionSelection
) : () -> Unit {
    override fun invoke() {
        region.session.setFaction(group.id, value.id)
    }
}
