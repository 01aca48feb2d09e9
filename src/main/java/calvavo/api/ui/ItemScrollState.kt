/*
 * Checks a recorded scroll position when it is constructed.
 */
package calvavo.api.ui

/** Scroll position recorded as a dataset, an item key and a relative offset. */
@RefitUiExperimental
public class ItemScrollState(public val datasetId: String, public val key: String?, public val relativeOffset: Float) {
    /**
     * The key may be null, but the offset must be finite and at least 0f, so -0.5f or NaN throws.
     */
    init { require(datasetId.isNotBlank() && relativeOffset.isFinite() && relativeOffset >= 0f) }
}
