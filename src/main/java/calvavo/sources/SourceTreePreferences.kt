/*
 * Keeps per-node collapsed flags in a JSONObject that is read on first use and written whole after
 * each toggle. If reading fails, the error is reported, an empty object is used, and later toggles
 * change memory only.
 */
package calvavo.sources

import org.json.JSONObject
import kotlin.text.isBlank

/**
 * Owns source-tree expansion state behind replaceable storage operations.
 *
 * An absent key means "use the caller's default", so defaults are supplied by the caller
 * rather than persisted eagerly for every visible row.
 */
internal class SourceTreePreferences(
    private val read: () -> JSONObject,
    private val write: (JSONObject) -> Unit,
    private val failed: (Throwable) -> Unit
) {
    private val collapsed: JSONObject by lazy {
        // Runs after construction, so clearing writable here is not undone by its initializer
        // below.
        try { read() } catch (error: Throwable) { writable = false; failed(error); JSONObject() }
    }
    private var writable = true

    fun isCollapsed(nodeId: String, defaultCollapsed: Boolean = false): Boolean =
        if (collapsed.has(nodeId)) collapsed.opt(nodeId) == true else defaultCollapsed

    fun toggle(nodeId: String, defaultCollapsed: Boolean = false) {
        if (nodeId.isBlank()) return
        // Flips the effective state, so a first toggle with defaultCollapsed true stores false.
        collapsed.put(nodeId, !isCollapsed(nodeId, defaultCollapsed))
        if (!writable) return
        // Write failures leave writable set, so the next toggle retries.
        try { write(collapsed) } catch (error: Throwable) { failed(error) }
    }
}
