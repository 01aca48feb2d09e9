/*
 * Produces the wing list the picker shows by passing the held items, the state and a WING group
 * selection snapshot to PickerOrdering.orderWings.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.search.PickerState

private class WingDisplayedItems(
    private val items: List<FighterWingSpecAPI>,
    private val state: PickerState,
) : () -> List<FighterWingSpecAPI> {

    /**
     * The cast to WingState throws ClassCastException for any other state type, so only wing
     * picker state may be held.
     */
    override fun invoke(): List<FighterWingSpecAPI> {
        return PickerOrdering.orderWings(
            items,
            state as WingState,
            ItemGroups.selectionSnapshot(
                ItemGroupKind.WING,
                state,
            ),
        )
    }
}
