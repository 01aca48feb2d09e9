/*
 * Returns the widest measured width among the map's values, or 0f when the map is empty.
 */
package calvavo.ui.dialogs

import calvavo.ui.style.Typography

private class CatalogBrowserMaxValueWidth(
  private val values: MutableMap<String, String>,
) : () -> Float {
  override fun invoke(): Float = Typography.measureAll(values.values.toList()).maxOrNull() ?: 0f
}
