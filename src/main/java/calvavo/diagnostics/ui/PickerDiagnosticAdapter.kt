/*
 * Collects diagnostic geometry for a native list component and converts layout rects to screen
 * rects. The list's scroller, content container, offsets and items are read through
 * GameAccess.invoke calls. Each read is guarded, so one failure leaves a null value and an entry
 * in gaps instead of aborting the whole snapshot.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.game.ui.GameAccess
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.geometry.ScreenRect
import calvavo.geometry.UiGeometryCoordinates

object PickerDiagnosticAdapter {
    internal fun nativeListGeometry(list: UIComponentAPI): Map<String, Any?> {
        val gaps = mutableListOf<String>()
        // Failures are recorded in gaps as "key:ExceptionType" and yield null.
        fun read(key: String, block: () -> Any?): Any? =
            runCatching(block)
                .onFailure { gaps += "$key:${it::class.java.simpleName}" }
                .getOrNull()
        // The identity hash tells apart distinct component instances that have equal bounds.
        fun UIComponentAPI.describe(): LinkedHashMap<String, Any?> = linkedMapOf(
            "identity" to System.identityHashCode(this),
            "type" to javaClass.name,
            "bounds" to ComponentDiagnostics.bounds(this),
            "opacity" to opacity,
        )
        // When the scroller is missing, content and both offsets become null without adding
        // further gaps.
        val scroller = read("scroller") { GameAccess.invoke(list, "getScroller") as UIComponentAPI } as? UIComponentAPI
        val content = scroller?.let {
            read("content") { GameAccess.invoke(it, "getContentContainer") as UIComponentAPI } as? UIComponentAPI
        }
        // A result that is not a Collection throws inside read, so it is recorded as
        // "items:ClassCastException".
        val items = read("items") { GameAccess.invoke(list, "getItems") as Collection<*> } as? Collection<*>
        // All reads run while the arguments are evaluated, so gaps is complete before it is stored
        // last.
        return linkedMapOf(
            "list" to read("list_bounds") { list.describe() },
            "scroller" to scroller?.let { read("scroller_bounds") { it.describe() } },
            "content" to content?.let { read("content_bounds") { it.describe() } },
            "xOffset" to scroller?.let { read("xOffset") { GameAccess.invoke(it, "getXOffset") } },
            "yOffset" to scroller?.let { read("yOffset") { GameAccess.invoke(it, "getYOffset") } },
            "rowCount" to items?.size,
            "firstRows" to items?.take(3)?.mapIndexed { index, item ->
                (item as? UIComponentAPI)?.let { read("row_$index") { it.describe() } }
                    ?: mapOf("index" to index, "geometryUnavailable" to true)
            },
            "gaps" to gaps,
        )
    }

    /**
     * Offsets a host-relative layout rect by the host's left and top edges.
     */
    fun plannedInScreen(host: UIComponentAPI, rect: LayoutRect): ScreenRect =
        UiGeometryCoordinates.fromTopLeft(host.getLeft(), host.getTop(), rect)

    fun actualInScreen(component: UIComponentAPI): ScreenRect =
        ScreenRect(component.getLeft(), component.getBottom(), component.getWidth(), component.getHeight())
}
