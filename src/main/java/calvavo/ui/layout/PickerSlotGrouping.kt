/*
 * A Grouping that keys each picker slot by itself, so eachCount tallies how often each equal slot
 * appears.
 */
package calvavo.ui.layout

import kotlin.collections.Grouping

class PickerSlotGrouping(private val thisGroupingBy: Iterable<PickerSlot>) : Grouping<PickerSlot, PickerSlot> {
    override fun keyOf(element: PickerSlot): PickerSlot = element

    /**
     * Each grouping operation asks for a fresh iterator over the source.
     */
    override fun sourceIterator(): Iterator<PickerSlot> = thisGroupingBy.iterator()
}
