/*
 * Adapts owner.retainSourceContent into a callback that takes a UI resource scope, for a surface
 * of any type parameter.
 */
package calvavo.features.production

import calvavo.ui.controls.UiResourceScope

internal class RetainSourceContentCallback(
    private val owner: ProductionOrderSurface<*>
) : (UiResourceScope) -> Unit {
    override fun invoke(scope: UiResourceScope) {
        owner.retainSourceContent(scope)
    }
}
