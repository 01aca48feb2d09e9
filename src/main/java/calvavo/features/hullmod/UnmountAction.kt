/*
 * Action that removes the added component from its layout parent via NativePanelTree.unmount, with
 * both bound at construction.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativePanelTree

internal class UnmountAction(
    private val layoutParent: UIPanelAPI,
    private val added: UIComponentAPI
) : () -> Unit {
    override fun invoke() {
        NativePanelTree.unmount(layoutParent, added)
    }
}
