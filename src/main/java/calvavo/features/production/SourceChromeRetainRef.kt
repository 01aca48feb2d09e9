/*
 * Adapts the owner's retainSourceContent to a function type, forwarding each scope it receives to
 * that owner unchanged.
 */
package calvavo.features.production

import calvavo.ui.controls.UiResourceScope

/** Bound reference to the surface's retainSourceContent. */
internal class SourceChromeRetainRef(
    private val owner: ProductionOrderSurface<*>
) : (UiResourceScope) -> Unit {
    override fun invoke(p1: UiResourceScope) {
        owner.retainSourceContent(p1)
    }
}
