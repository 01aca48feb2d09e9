/*
 * Callback that recomputes a child panel's position by calling recompute on it by name.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI

internal class ResizeViewportRecomputeChild(
    private val child: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        val position = child.position
        GameAccess.invoke(position, "recompute")
    }
}
