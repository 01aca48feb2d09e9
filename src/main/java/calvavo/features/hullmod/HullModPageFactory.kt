/*
 * Creates the prepared sidebar page view on demand, wiring its prepare gate and resource retention
 * to one shared sidebar surface.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiExternalContent

internal class HullModPageFactory(
    private val custom: CustomPanelAPI?,
    private val sidebarBounds: HullModSidebarBounds,
    private val surface: HullModSidebarBuilder.Surface,
    private val headingContent: Map<String, UiExternalContent>,
) : () -> HullModSidebarPageView.Prepared {

    /**
     * Requires custom to be non-null; each call prepares a new page view from the same bounds and
     * heading content.
     */
    override fun invoke(): HullModSidebarPageView.Prepared = HullModSidebarPageView.prepare(
        custom!!,
        sidebarBounds,
        HullModPagePrepareCheck(
            surface
        ),
        HullModPageRetain(
            surface
        ),
        headingContent
    )
}
