/*
 * Passes each resource scope from the page view to the sidebar surface, which retains it.
 */
package calvavo.features.hullmod

import calvavo.ui.controls.UiResourceScope

internal class HullModPageRetain(
    private val surface: HullModSidebarBuilder.Surface,
) : (UiResourceScope) -> Unit {

    override fun invoke(scope: UiResourceScope) {
        surface.retain(scope)
    }
}
