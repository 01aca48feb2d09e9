/*
 * Answers whether the source chrome should be visible, checking the owner before the page tree.
 */
package calvavo.features.production

import calvavo.api.ui.UiTreeState

/** True while the owner isn't retiring and the page tree is preparing or active. */
internal class SourceChromeVisibleCheck(
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    private val page: ProductionOrderPageView.Prepared
) : () -> Boolean {
    override fun invoke(): Boolean {
        // A retiring owner hides the chrome whatever the tree's state, and the state query is
        // skipped.
        if (owner.retiring) return false
        // Every state other than PREPARING and ACTIVE yields false.
        return page.tree.state() in setOf(UiTreeState.PREPARING, UiTreeState.ACTIVE)
    }
}
