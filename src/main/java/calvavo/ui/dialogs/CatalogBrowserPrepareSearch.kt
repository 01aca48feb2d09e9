/*
 * Prepares the search port by delegating to the filter region. Before delegating, it records the
 * preparation context in a shared reference, so holders of that reference see the context used for
 * the latest lease.
 */
package calvavo.ui.dialogs

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.ui.controls.FilterRegionControl

private class CatalogBrowserPrepareSearch(
  private val regionContext: Ref.ObjectRef<UiContentPreparation?>,
  private val region: FilterRegionControl,
) : UiExternalContent {
  override fun prepare(context: UiContentPreparation): UiContentLease {
    // The context is assigned before delegating, so it is recorded even if the region's
    // preparation throws.
    regionContext.element = context
    return region.prepareSearchPort(context)
  }
}
