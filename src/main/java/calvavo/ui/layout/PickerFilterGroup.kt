/*
 * Per-slot settings for a picker filter group. A null heading defers to the default in the
 * responsive metrics.
 */
package calvavo.ui.layout

import calvavo.api.search.FilterLayout

data class PickerFilterGroup(
    val slot: PickerSlot,
    val columns: Int?,
    val heading: Boolean?,
    val dividerBefore: Boolean = false,
    val filterLayout: FilterLayout? = null,
    val propertyPresentation: PropertyPresentation = PropertyPresentation.GROUPED,
    val shortTitles: Boolean = false,
)
