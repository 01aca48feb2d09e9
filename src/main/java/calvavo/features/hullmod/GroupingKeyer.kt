/*
 * Groups visible hullmod rows by native item style state for Kotlin's Grouping operations such as
 * eachCount, keying each row on its nullable enabled flag.
 */
package calvavo.features.hullmod

import calvavo.features.hullmod.HullModMarkOverlay.HullModRowVisual
import calvavo.features.picker.VisibleRow
import calvavo.ui.style.NativeItemStyle

internal class GroupingKeyer(
    private val thisGroupingBy: Iterable<VisibleRow<HullModRowVisual>>,
) : Grouping<VisibleRow<HullModRowVisual>, NativeItemStyle.State> {
    override fun sourceIterator(): Iterator<VisibleRow<HullModRowVisual>> = thisGroupingBy.iterator()

    override fun keyOf(element: VisibleRow<HullModRowVisual>): NativeItemStyle.State =
        when (element.value.enabled) {
            true -> NativeItemStyle.State.ENABLED
            false -> NativeItemStyle.State.DISABLED
            // A row whose enabled flag is null falls into UNKNOWN rather than either of the other
            // states.
            null -> NativeItemStyle.State.UNKNOWN
        }
}
