/*
 * Deferred action that detaches one fixed child from its host panel; the host is cast to
 * UIPanelAPI when the action is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.NativePanelTree

internal class UnmountChildAction(
    private val host: CustomPanelAPI,
    private val child: UIComponentAPI,
) : () -> Unit {
    override fun invoke() {
        NativePanelTree.unmount(host as UIPanelAPI, child)
    }
}
