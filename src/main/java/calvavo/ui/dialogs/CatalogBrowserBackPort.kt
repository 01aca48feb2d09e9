/*
 * Supplies the close button as external content. On preparation it builds a filter row on the
 * context's surface, sized to the context's budget. It then draws a button with the localized
 * close text, bound to the owner's close action, and returns the row as the lease.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.dialogs.CatalogBrowser.Companion.buildBounds

internal class CatalogBrowserBackPort(
  private val next: CustomPanelAPI,
  private val owner: CatalogBrowser,
) : UiExternalContent {
  override fun prepare(context: UiContentPreparation): UiContentLease {
    // The surface and the captured panel are cast to UIPanelAPI, which throws if either is not
    // one. The input gate goes inert once the owner closes or switches to another root.
    val back: FilterRow =
      FilterRow(
        context.surface as UIPanelAPI,
        context.budget.width,
        context.budget.height,
        next as UIPanelAPI,
        false,
        canInteract = CatalogBrowserBackAccepts(context, owner, next),
      )
    back.renderActionButton(
      buildBounds(context),
      FilterRow.ButtonSpec(
        text = I18n.text("catalog.close"),
      ),
      binding = owner.closeAction.binding,
    )
    return back
  }
}
