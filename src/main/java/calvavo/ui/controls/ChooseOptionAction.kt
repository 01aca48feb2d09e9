/*
 * Records the option at a fixed index of a group as the session's choice for that group.
 */
package calvavo.ui.controls

import calvavo.api.search.FilterGroup

private class ChooseOptionAction(
    private val region: MountedFilterRegion,
    private val group: FilterGroup,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // The index is applied only when invoked, so it must still lie within group.options or the
        // lookup throws.
        region.session.choose(group.id, group.options[index].id)
    }
}
