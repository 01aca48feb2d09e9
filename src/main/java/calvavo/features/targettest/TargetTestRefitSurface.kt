/*
 * Checks whether a button can actually be seen and clicked by climbing its ancestor chain towards
 * a host panel, stopping at the first obstruction found.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.getBottom
import calvavo.game.ui.getCenterX
import calvavo.game.ui.getCenterY
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getParent
import calvavo.game.ui.getWidth
import calvavo.geometry.RectGeometry
import calvavo.ui.input.CtrlState

internal object TargetTestRefitSurface {
    /**
     * A null reason means the climb reached the host unobstructed; otherwise blocker holds the
     * component that caused the verdict.
     */
    data class Verdict(val reason: String? = null, val blocker: UIComponentAPI? = null)

    // Walks up from the button towards the host, looking for later siblings that cover the button's center.
    fun inspect(
        host: UIPanelAPI,
        button: UIComponentAPI,
        ownPanel: UIComponentAPI,
    ): Verdict {
        var child: UIComponentAPI = button
        /**
         * Caps the climb at 24 levels, so a chain that never reaches the host ends with
         * parent-depth-limit instead of climbing further.
         */
        repeat(24) {
            if (child.opacity <= 0f) return Verdict("hidden-component", child)
            if (child === host) return Verdict()
            // A parent lookup that throws is treated the same as a missing parent.
            val parent = runCatching { getParent(child) }.getOrNull()
                ?: return Verdict("parent-unresolved", child)
            val siblings = getChildrenCopy(parent)
            val index = siblings.indexOfFirst { it === child }
            if (index < 0) return Verdict("component-detached", child)
            // Only siblings after the child in the list are checked, as covering candidates. The
            // dialog's own panel, transparent trackers, and invisible or zero-size siblings are
            // skipped. The test uses the button's center, so an overlap that misses the center is
            // not reported.
            val cover = siblings.drop(index + 1).firstOrNull { sibling ->
                sibling !== ownPanel &&
                    !CtrlState.isTransparentTracker(sibling) &&
                    sibling.opacity > 0f &&
                    getWidth(sibling) > 0f &&
                    getHeight(sibling) > 0f &&
                    RectGeometry.contains(
                        getLeft(sibling),
                        getBottom(sibling),
                        getWidth(sibling),
                        getHeight(sibling),
                        getCenterX(button),
                        getCenterY(button),
                    )
            }
            if (cover != null) return Verdict("higher-cover", cover)
            child = parent
        }
        return Verdict("parent-depth-limit")
    }
}
