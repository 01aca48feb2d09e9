/*
 * Binds one design panel to its source contents, so that invoking it with a resource scope makes
 * the contents retain that panel as a child within the scope.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.ui.controls.UiResourceScope

internal class DesignRowRetain(
    private val sourceContents: HullModSourceContent,
    private val designPanel: CustomPanelAPI,
) : (UiResourceScope) -> Unit {
    override fun invoke(scope: UiResourceScope) {
        sourceContents.retainChild(designPanel, scope)
    }
}
