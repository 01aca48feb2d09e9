/*
 * Reports the owner's current request entry count, read on each call, together with the row count
 * fixed at construction.
 */
package calvavo.ui.dialogs

private class CatalogBrowserRequestStats(
  private val owner: CatalogBrowser,
  private val rows: Int,
) : () -> Map<String, Int> {
  override fun invoke(): Map<String, Int> = mapOf(
    "candidates" to owner.request.entries.size,
    "sourceRows" to rows,
  )
}
