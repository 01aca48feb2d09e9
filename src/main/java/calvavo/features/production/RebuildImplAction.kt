/*
 * Fixes the browser, table, tags and placement at construction and forwards them to
 * ProductionOrderUI.rebuildImpl on each invocation, returning nothing.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect

/** Runs rebuildImpl with the captured arguments. */
internal class RebuildImplAction(
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val place: LayoutRect
) : () -> Unit {
    override fun invoke() {
        ProductionOrderUI.rebuildImpl(browser, table, tags, place)
    }
}
