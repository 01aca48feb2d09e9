/*
 * Reads the divider from whichever plan the shared reference holds at call time, so it follows
 * plans that the filter update replaces.
 */
package calvavo.ui.dialogs

import kotlin.jvm.internal.Ref
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout

private class CatalogBrowserDivider(
  private val plan: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
) : () -> LayoutRect {
  override fun invoke(): LayoutRect = plan.element.divider
}
