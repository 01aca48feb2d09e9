/*
 * True only when the surface can prepare and the sourceTabs page content is active.
 */
package calvavo.features.hullmod

internal class SourceTabsPrepareCondition(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared
) : () -> Boolean {
    override fun invoke(): Boolean = surface.canPrepare() && page.get("sourceTabs").contentActive()
}
