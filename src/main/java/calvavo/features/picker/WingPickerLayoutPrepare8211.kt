/*
 * Callback that asks PickerIntegration to refresh the presentation of the captured picker panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class WingPickerLayoutPrepare8211(private val picker: UIPanelAPI) : () -> Unit {
    override fun invoke() {
PickerIntegration.requestPresentationRefresh(picker)
 }
}
