/*
 * Rejects zero, negative, NaN or infinite sizes when constructed.
 */
package calvavo.api.ui

/** Finite, positive dimensions of a measured item. */
@RefitUiExperimental
public open class ItemPresentationMeasure(public val width: Float, public val height: Float) {
    init {
        // For example, width 0f or height NaN throws IllegalArgumentException.
        require(width.isFinite() && width > 0f && height.isFinite() && height > 0f)
    }
}
