/*
 * Turns a native UI component's resolved rectangle into an ordered x, y, w, h map, optionally
 * adding the parent's class name, for diagnostics.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.actualRect
import calvavo.game.ui.getParent

/** Diagnostic projections for native UI components. */
object ComponentDiagnostics {
    fun bounds(component: UIComponentAPI): Map<String, Float> {
        val rect = component.actualRect()
        return linkedMapOf(
            "x" to rect.x,
            "y" to rect.y,
            "w" to rect.width,
            "h" to rect.height
        )
    }

    fun boundsWithParent(component: UIComponentAPI): Map<String, Any?> {
        // The result is a new map with parentClass appended last; it is null when getParent
        // returns null.
        return bounds(component) + ("parentClass" to component.getParent()?.javaClass?.name)
    }
}
