/*
 * Decides whether the range control may take input. It returns false once the owner is closed or
 * the owner's root is no longer the exact panel captured here. Otherwise it defers to the
 * candidate tree and returns false when no tree is set.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeHandle

private class CatalogBrowserRangeAccepts(
  private val owner: CatalogBrowser,
  private val next: CustomPanelAPI,
  private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : () -> Boolean {
  override fun invoke(): Boolean {
    if (owner.closed || owner.root !== next) {
      return false
    }
    return candidate.element?.acceptsInput() ?: false
  }
}
