/*
 * Describes one metric: key, type, textual default, optional bounds and allowed values.
 */
package calvavo.ui.layout

data class LayoutMetricSpec(val key: String, val type: LayoutMetricType, val defaultValue: String, val minimum: String? = null, val maximum: String? = null, val allowedValues: Set<String> = emptySet(), val treeReference: String? = null)
