/*
 * Hull mod hover applies only when neither search field has focus and no modal blocks the picker
 * panel.
 */
package calvavo.features.hullmod

import calvavo.features.picker.PickerOverlay
import calvavo.ui.input.DetailInputOwnership

internal class HullModHoverScopeCondition(
    private val state: HullModState,
    private val pickerOverlay: PickerOverlay
) : () -> Boolean {
    override fun invoke(): Boolean {
        return !state.input.searchFocused && !state.sourceBrowse.editor.searchFocused &&
            !DetailInputOwnership.blockedByModal(pickerOverlay.panel)
    }
}
