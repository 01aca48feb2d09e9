/*
 * Lets the search control prepare only when the sidebar surface can prepare and the search page
 * content is active.
 */
package calvavo.features.hullmod

internal class SearchCanPrepare(
    private val tracker: HullModSidebarBuilder.Surface,
    private val panels: HullModSidebarPageView.Prepared,
) : () -> Boolean {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = tracker.canPrepare() &&
        (panels.get("search").contentActive as () -> Boolean).invoke()
}
