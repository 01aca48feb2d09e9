/*
 * Holds an element's minimum and preferred width and height.
 */
package calvavo.ui.layout

data class MeasuredSize(
    val minWidth: Float,
    val preferredWidth: Float,
    val minHeight: Float,
    val preferredHeight: Float,
)
