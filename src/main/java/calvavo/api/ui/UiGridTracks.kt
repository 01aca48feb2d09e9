/*
 * Sets a grid's column count as either fixed or fitted to space.
 */
package calvavo.api.ui

sealed class UiGridTracks {
    data class Fixed(val count: Int) : UiGridTracks() {
        init { require(count > 0) }
    }

    /** Fits as many columns as possible, up to [maxColumns]. */
    data class Fit @JvmOverloads constructor(val maxColumns: Int = Int.MAX_VALUE) : UiGridTracks() {
        /**
         * Defaults to Int.MAX_VALUE, so the grid's column count is bounded only by the space
         * available.
         */
        init { require(maxColumns > 0) }
    }
}
