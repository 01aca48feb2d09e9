/*
 * Returns the divider of the current layout plan, read fresh on each call, and throws if no plan
 * is set.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout

internal class RootDividerProvider(
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
) : () -> LayoutRect {
    override fun invoke(): LayoutRect = layout.element!!.divider
}
