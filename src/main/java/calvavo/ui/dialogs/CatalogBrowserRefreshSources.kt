/*
 * Adapts the filter region's source refresh into a no-argument callback with no result.
 */
package calvavo.ui.dialogs

import calvavo.ui.controls.FilterRegionControl

private class CatalogBrowserRefreshSources(
  private val receiver: FilterRegionControl,
) : () -> Unit {
  override fun invoke() {
    receiver.refreshSources()
  }
}
