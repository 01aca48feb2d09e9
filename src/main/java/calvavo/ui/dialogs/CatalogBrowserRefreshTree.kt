/*
 * Refreshes the filter region's sources first, then gives the owner the region's tree, so the
 * owner receives the tree as it stands after the refresh.
 */
package calvavo.ui.dialogs

import calvavo.ui.controls.FilterRegionControl

private class CatalogBrowserRefreshTree(
  private val region: FilterRegionControl,
  private val owner: CatalogBrowser,
) : () -> Unit {
  override fun invoke() {
    region.refreshSources()
    owner.tree = region.tree
  }
}
