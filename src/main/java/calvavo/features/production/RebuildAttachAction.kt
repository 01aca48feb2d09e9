/*
 * Reattaches the production order UI after a rebuild. The fresh snapshot and layout plan are
 * passed along with the browser, table, tags and placement, while orientation and surface are
 * taken from the previous Mounted.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect

/** Attaches again, reusing the previous mount's orientation and surface. */
internal class RebuildAttachAction(
    private val ui: ProductionOrderUI,
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val place: LayoutRect,
    private val snapshot: ProductionOrderSourceTags.Snapshot,
    private val layout: ProductionOrderLayoutPlan,
    private val old: ProductionOrderUI.Mounted
) : () -> Unit {
    override fun invoke() {
        // Carrying over old.horizontal and old.surface keeps the new mount on the same orientation
        // and surface as the mount it replaces.
        ui.attach(
            browser = browser,
            table = table,
            tags = tags,
            place = place,
            sources = snapshot,
            measuredLayout = layout,
            horizontal = old.horizontal,
            surface = old.surface
        )
    }
}
