/*
 * Records each component's parent, size, position, parent-relative inset and opacity when the
 * object is built. restore() later writes those values back and reads them again to confirm they
 * took effect. Duplicate component instances are recorded only once. Every component is attempted
 * even when earlier ones fail, and all failures are reported together at the end.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import calvavo.game.ui.GameAccess
import calvavo.game.ui.bottom
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.top
import calvavo.game.ui.width

/**
 * Captures component geometry and opacity so it can be restored later.
 */
class HullModAttachmentRecovery(components: List<UIComponentAPI>) {
    private data class Bounds(
        val component: UIComponentAPI,
        val parent: UIPanelAPI?,
        val left: Float,
        val bottom: Float,
        val width: Float,
        val height: Float,
        val insetX: Float,
        val insetY: Float,
        val opacity: Float
    )

    /**
     * The set compares by identity, so an instance listed twice is recorded only at its first
     * occurrence, even if equals is overridden.
     */
    private val identities = Collections.newSetFromMap<UIComponentAPI>(IdentityHashMap())
    /**
     * insetY counts downward from the parent's top. For example, a parent top of 500 and a
     * component top of 460 give 40. The insets are only used when a parent exists.
     */
    private val bounds = components.filter { identities.add(it) }.map { component ->
        val parent = component.parent
        val left = component.left
        val bottom = component.bottom
        Bounds(
            component = component,
            parent = parent,
            left = left,
            bottom = bottom,
            width = component.width,
            height = component.height,
            insetX = left - parent?.left.orZero(),
            insetY = (parent?.top ?: component.top) - component.top,
            opacity = component.opacity
        )
    }

    fun restore() {
        val failures = mutableListOf<Throwable>()
        for (old in bounds) {
            val failure = runCatching {
                // The size is applied before the position.
                old.component.position.setSize(old.width, old.height)
                // A component without a parent goes back to its absolute left and bottom.
                // Otherwise it is placed top-left relative to its parent, using the captured
                // insets.
                if (old.parent == null) {
                    old.component.position.setLocation(old.left, old.bottom)
                } else {
                    old.component.position.inTL(old.insetX, old.insetY)
                }
                old.component.opacity = old.opacity
                GameAccess.invoke(old.component.position, "recompute")
                // Geometry must come back within the 0.5 tolerance, while opacity must match
                // exactly. A mismatch throws inside runCatching and is collected as a failure.
                check(
                    old.component.width.approximatelyEquals(old.width) &&
                        old.component.height.approximatelyEquals(old.height) &&
                        old.component.left.approximatelyEquals(old.left) &&
                        old.component.bottom.approximatelyEquals(old.bottom) &&
                        old.component.opacity == old.opacity
                ) { "hullmod_geometry_restore_unresolved" }
            }.exceptionOrNull()
            if (failure != null) failures += failure
        }
        if (failures.isNotEmpty()) {
            // The first failure becomes the cause, and each later failure is attached as a
            // suppressed exception.
            throw IllegalStateException("hullmod_geometry_restore_failed", failures.first()).apply {
                failures.drop(1).forEach(::addSuppressed)
            }
        }
    }

    private fun Float?.orZero(): Float = this ?: 0f
    /**
     * The comparison is strict. For example, 100.4 against 100 passes, but 100.5 fails.
     */
    private fun Float.approximatelyEquals(expected: Float): Boolean = abs(this - expected) < 0.5f
}
