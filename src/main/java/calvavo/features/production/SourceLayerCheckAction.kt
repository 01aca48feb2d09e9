/*
 * Asserts that the mounted panel's children match the siblings captured at construction, and
 * throws IllegalStateException with source_outer_layer_changed otherwise.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.getChildrenCopy

/** Fails when the mounted panel's children differ from the captured siblings. */
internal class SourceLayerCheckAction(
    private val current: ProductionOrderUI.Mounted,
    siblings: List<UIComponentAPI>
) : () -> Unit {
    private val siblings = siblings

    override fun invoke() {
        // This is a list equality check, so a reordering fails just like an added or removed
        // child.
        if (current.panel.getChildrenCopy() != siblings) {
            error("source_outer_layer_changed")
        }
    }
}
