/*
 * Measures a string's width using the heading text style.
 */
package calvavo.ui.dialogs

import calvavo.ui.style.Typography

private object CatalogBrowserHeadingWidth : (String) -> Float {
  override fun invoke(it: String): Float = Typography.measure(it, "heading")
}
