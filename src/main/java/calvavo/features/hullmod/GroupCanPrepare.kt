/*
 * Lets the group control prepare only when the sidebar surface can prepare and the item-groups
 * page content is active.
 */
package calvavo.features.hullmod

internal class GroupCanPrepare(
    private val tracker: HullModSidebarBuilder.Surface,
    private val panels: HullModSidebarPageView.Prepared,
) : () -> Boolean {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = tracker.canPrepare() &&
        (panels.get("itemGroups").contentActive as () -> Boolean).invoke()
}
