/*
 * Callback that recomputes the viewport child's position by calling recompute on it through
 * GameAccess.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI

internal class ResizeViewportRecomputeViewport(
    private val viewportChild: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        val position = viewportChild.position
        GameAccess.invoke(position, "recompute")
    }
}
