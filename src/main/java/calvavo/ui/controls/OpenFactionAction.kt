/*
 * Text callback that ignores the incoming text and calls openFaction on the region for its fixed
 * group.
 */
package calvavo.ui.controls

import calvavo.api.search.FilterGroup

private class OpenFactionAction(
    private val region: MountedFilterRegion,
    private val group: FilterGroup
) : (String) -> Unit {
    override fun invoke(text: String) {
        region.openFaction(group)
    }
}
