/*
 * Supplies the divider rect from whichever `BrowserPlan` the shared holder contains at call time.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout

private class DividerSupplier(
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
) : () -> LayoutRect {
    override fun invoke(): LayoutRect = layout.element.divider
}
