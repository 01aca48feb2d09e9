/*
 * Measures a string's width using the filter text style.
 */
package calvavo.ui.dialogs

import calvavo.ui.style.Typography

private object CatalogBrowserFilterWidth : (String) -> Float {
  override fun invoke(it: String): Float = Typography.measure(it, "filter")
}
