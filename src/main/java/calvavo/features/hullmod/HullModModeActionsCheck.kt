/*
 * True only when the surface can prepare and the "modes" page entry has active content, checked on
 * each call.
 */
package calvavo.features.hullmod

internal class HullModModeActionsCheck(
    private val surface: HullModSidebarBuilder.Surface,
    private val page: HullModSidebarPageView.Prepared,
) : () -> Boolean {

    override fun invoke(): Boolean =
        surface.canPrepare() && page.get("modes").contentActive()
}
