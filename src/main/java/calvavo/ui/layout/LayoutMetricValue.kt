/*
 * Either a literal float or a reference name, resolved by LayoutMetricResolver.
 */
package calvavo.ui.layout

sealed class LayoutMetricValue {
    data class Literal(val value: Float) : LayoutMetricValue()
    data class Reference(val name: String) : LayoutMetricValue()
}
