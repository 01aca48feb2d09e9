/*
 * Tree owner whose content is active only while canInteract returns true and the cleanup scope is
 * still open. Both are checked on every read.
 */
package calvavo.features.production

import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeOwner
import calvavo.ui.controls.UiResourceScope

internal class ProductionSourceTreeOwner(
    private val canInteract: () -> Boolean,
    private val cleanup: UiResourceScope
) : UiTreeOwner {
    override fun isContentActive(): Boolean =
        canInteract() && !cleanup.isClosed

    override fun action(value: UiTreeAction) {
        // This tree offers no actions, so any call throws IllegalStateException.
        error("production_source_has_no_tree_actions")
    }
}
