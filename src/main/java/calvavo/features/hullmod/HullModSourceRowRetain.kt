/*
 * Binds one row's panel to the shared source contents, so callers pass only the scope to retain.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.ui.controls.UiResourceScope

internal class HullModSourceRowRetain(
    private val sourceContents: HullModSourceContent,
    private val panel: CustomPanelAPI,
) : (UiResourceScope) -> Unit {

    /**
     * The scope is retained as a child under this row's panel.
     */
    override fun invoke(it: UiResourceScope) {
        sourceContents.retainChild(
            panel,
            it
        )
    }
}
