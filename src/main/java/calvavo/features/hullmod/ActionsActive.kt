/*
 * True only when the surface can prepare and the page's groupActions segment has active content.
 */
package calvavo.features.hullmod

internal data class ActionsActive(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared,
) : () -> Boolean {
    override fun invoke(): Boolean = surface.canPrepare() && page["groupActions"].contentActive()
}
