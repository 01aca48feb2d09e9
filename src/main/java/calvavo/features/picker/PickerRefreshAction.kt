/*
 * Callback that asks PickerIntegration to refresh the presentation of one picker panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class PickerRefreshAction(private val picker: UIPanelAPI) : () -> Unit {
    override fun invoke() {
        PickerIntegration.requestPresentationRefresh(picker)
    }
}
