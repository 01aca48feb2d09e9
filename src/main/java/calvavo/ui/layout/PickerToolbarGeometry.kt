/*
 * Holds the toolbar's outer rectangle and one rectangle per slot, as built by
 * PickerToolbarLayout.measure, which also attaches its compilation.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

data class PickerToolbarGeometry(
    val bounds: LayoutRect,
    val rows: Map<PickerSlot, LayoutRect>,
    val firstResultsRowTop: Float?
) {
    /**
     * Throws for any slot that measure did not place.
     */
    fun row(slot: PickerSlot): LayoutRect =
        rows[slot] ?: throw IllegalArgumentException("Missing toolbar row $slot")

    internal var geometry: UiGeometryCompilation? = null
        private set

    /** Keeps the compiled geometry the rows were measured from. */
    internal fun retainGeometry(value: UiGeometryCompilation?) {
        geometry = value
    }
}
