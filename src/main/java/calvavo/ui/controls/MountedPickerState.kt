/*
 * Picker state built with the flag true, which creates each of its inputs as a MountedSearchInput
 * bound to the same region.
 */
package calvavo.ui.controls

import calvavo.search.PickerState
import calvavo.search.SearchInputState

internal class MountedPickerState(private val region: MountedFilterRegion) : PickerState(true) {
    override fun createInput(): SearchInputState = MountedSearchInput(region)
}
