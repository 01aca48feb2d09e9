/*
 * Describes a side rail: which side it is on, whether it shows, and its width.
 */
package calvavo.ui.layout

data class OptionalRail(
    val side: RailSide,
    val visible: Boolean,
    val width: Float,
)
