/*
 * Accepts input only while the preparation context accepts it, the owner is not closed, and the
 * owner's root is still the same panel object captured here.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentPreparation

internal class CatalogBrowserBackAccepts(
  private val context: UiContentPreparation,
  private val owner: CatalogBrowser,
  private val next: CustomPanelAPI,
) : () -> Boolean {
  override fun invoke(): Boolean =
    context.acceptsInput() && !owner.closed && owner.root === next
}
