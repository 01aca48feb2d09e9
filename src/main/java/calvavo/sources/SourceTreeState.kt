/*
 * Persists source-tree collapse flags in a JSON file in the game's common storage, through one
 * shared SourceTreePreferences so every caller sees the same in-memory state.
 */
package calvavo.sources

import com.fs.starfarer.api.Global
import org.json.JSONObject
import calvavo.diagnostics.RFDebugLog

/** Owns the shared-settings source-tree collapse state. */
internal object SourceTreeState {
    private const val FILE = "calvavo_source_tree.json"

    private val preferences = SourceTreePreferences(
        read = {
            val settings = Global.getSettings()
            if (settings.fileExistsInCommon(FILE)) {
                // A missing file yields an empty object instead of a read error, so every node
                // starts at its caller's default.
                settings.readJSONFromCommon(FILE, false)
            } else {
                JSONObject()
            }
        },
        write = { Global.getSettings().writeJSONToCommon(FILE, it, false) },
        failed = { RFDebugLog.error("Could not access MOD tree expansion preferences", it) }
    )

    fun isCollapsed(nodeId: String, defaultCollapsed: Boolean = false): Boolean =
        preferences.isCollapsed(nodeId, defaultCollapsed)

    fun toggle(nodeId: String, defaultCollapsed: Boolean = false) {
        preferences.toggle(nodeId, defaultCollapsed)
    }
}
