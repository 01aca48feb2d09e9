/*
 * Passes each scope from the source contents to the sidebar surface to retain, like the page's
 * retention callback.
 */
package calvavo.features.hullmod

import calvavo.ui.controls.UiResourceScope

internal class HullModSourceContentsRetain(
    private val surface: HullModSidebarBuilder.Surface,
) : (UiResourceScope) -> Unit {

    override fun invoke(scope: UiResourceScope) {
        surface.retain(scope)
    }
}
