/*
 * Holds immutable layout hints for a filter: title placement, appearance and visibility, grid
 * tracks and cell sizing, all defaulted, with Java overloads generated for the defaults.
 */
package calvavo.api.search

import calvavo.api.ui.UiGridCellSizing
import calvavo.api.ui.UiGridTracks
import calvavo.api.ui.UiTextAppearance
import calvavo.api.ui.UiVisibility

/** Optional layout hints. */
data class FilterLayout @JvmOverloads constructor(
    val titlePlacement: FilterTitlePlacement = FilterTitlePlacement.BESIDE,
    val titleAppearance: UiTextAppearance = UiTextAppearance.PARAGRAPH,
    val tracks: UiGridTracks = UiGridTracks.Fit(),
    val titleVisibility: UiVisibility = UiVisibility.VISIBLE,
    val titleTrack: String? = null,
    val cellSizing: UiGridCellSizing = UiGridCellSizing.STRETCH,
) {
    /**
     * A null titleTrack is accepted, but an empty or whitespace-only name such as "  " throws
     * IllegalArgumentException.
     */
    init { require(titleTrack == null || titleTrack.isNotBlank()) }
}
