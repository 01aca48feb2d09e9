/*
 * Closing this cancels any input in progress on the wrapped range control.
 */
package calvavo.ui.dialogs

import calvavo.ui.controls.RangeControl

private class CatalogBrowserRangeCloser(
  private val range: RangeControl,
) : AutoCloseable {
  override fun close() = range.cancelInput()
}
