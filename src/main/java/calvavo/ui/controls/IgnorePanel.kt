/*
 * A panel callback that accepts any CustomPanelAPI and does nothing with it.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI

internal object IgnorePanel : Function1<CustomPanelAPI, Unit> {
    override fun invoke(p1: CustomPanelAPI) {
    }
}
