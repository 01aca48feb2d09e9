/*
 * Lets a caller hand in a UiResourceScope later, at which point the row's content retains its
 * child panel in that scope.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.ui.controls.UiResourceScope

internal class RetainRowChild(
    private val rowContents: HullModSourceContent,
    private val rowPanel: CustomPanelAPI
) : (UiResourceScope) -> Unit {
    override fun invoke(resources: UiResourceScope) =
        rowContents.retainChild(rowPanel, resources)
}
