/*
 * Sets how a grid cell is sized within its track.
 */
package calvavo.api.ui

enum class UiGridCellSizing {
    STRETCH,

    PREFERRED,
}
