/*
 * Decides input admission for the source chrome as a function value.
 */
package calvavo.features.production

import calvavo.api.ui.UiInputAdmission

/** Blocks input while the owner is retiring; otherwise defers to the page tree. */
internal class SourceChromeInputAdmission(
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    private val page: ProductionOrderPageView.Prepared
) : () -> UiInputAdmission {
    override fun invoke(): UiInputAdmission {
        // Retirement takes precedence, so BLOCKED is returned without consulting the page tree.
        // Otherwise the tree's own admission is passed through unchanged.
        return if (owner.retiring) UiInputAdmission.BLOCKED else page.tree.inputAdmission()
    }
}
