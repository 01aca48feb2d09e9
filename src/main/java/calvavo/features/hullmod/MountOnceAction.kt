/*
 * Action that mounts the old component under its layout parent through NativePanelTree.mountOnce,
 * with both fixed when the action is built.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativePanelTree

internal class MountOnceAction(
    private val layoutParent: UIPanelAPI,
    private val old: UIComponentAPI
) : () -> Unit {
    override fun invoke() {
        NativePanelTree.mountOnce(layoutParent, old)
    }
}
