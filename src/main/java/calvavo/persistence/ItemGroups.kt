/*
 * Keeps numbered item groups (1 to 10 per kind) and priority flags in a common JSON file. The file
 * is loaded lazily on first access and cached in root and members. Every public call goes through
 * data() first, which also decides whether writes are allowed. toggle and setPriority write the
 * whole document and update the cache only after the write succeeds, and revision counts saved
 * toggles so callers can see that membership changed.
 */
package calvavo.persistence

import com.fs.starfarer.api.Global
import org.json.JSONArray
import org.json.JSONObject
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.search.PickerState
import calvavo.search.SelectionEngine

object ItemGroups {
    private const val FILE = "calvavo_item_groups.json"
    private const val VERSION = 1

    /**
     * Null until the first data() call; after that it holds the cached document, replaced after
     * each successful write.
     */
    private var root: JSONObject? = null
    /**
     * Only ever set to false, on a read or validation failure, so the file stays untouched for the
     * rest of the session.
     */
    private var writable = true
    /**
     * Insertion-ordered members per (kind, group number).
     */
    private val members = mutableMapOf<Pair<ItemGroupKind, Int>, LinkedHashSet<String>>()
    var revision = 0L
        private set

    // An unreadable or invalid file is kept as it is and further writes are disabled.
    private fun data(): JSONObject {
        root?.let { return it }
        // A missing file counts as an empty document; a read failure yields an empty document with
        // writes disabled.
        val loaded = runCatching {
            val settings = Global.getSettings()
            if (settings.fileExistsInCommon(FILE)) {
                settings.readJSONFromCommon(FILE, false)
            } else {
                JSONObject()
            }
        }.getOrElse {
            writable = false
            Global.getLogger(ItemGroups::class.java)
                .warn("Unable to read item groups; preserving the file.", it)
            JSONObject()
        }
        runCatching { PreferenceJson.validateGroups(loaded) }
            .onFailure {
                writable = false
                Global.getLogger(ItemGroups::class.java)
                    .warn("Invalid item groups; preserving the file without writes.", it)
            }
        // Members are filled only while writable, so after a failure ids returns empty sets even
        // though root holds the loaded document.
        if (writable) {
            for (kind in ItemGroupKind.values()) {
                val groups = loaded.optJSONObject(kind.field) ?: continue
                for (index in 1..10) {
                    members[kind to index] =
                        PreferenceJson.ids(groups, index.toString()).toCollection(LinkedHashSet())
                }
            }
        }
        root = loaded
        return loaded
    }

    fun ids(kind: ItemGroupKind, group: Int): Set<String> {
        // Numbers outside 1..10 throw IllegalArgumentException, whereas toggle returns false.
        require(group in 1..10)
        data()
        return members[kind to group]?.toSet() ?: emptySet()
    }

    fun contains(kind: ItemGroupKind, group: Int, id: String): Boolean =
        id in ids(kind, group)

    fun allIds(kind: ItemGroupKind): Set<String> {
        data()
        // Union in group order: group 1 {a,b} and group 2 {b,c} give {a,b,c}.
        return (1..10).flatMapTo(linkedSetOf()) { members[kind to it] ?: emptySet() }
    }

    /**
     * The first set holds the selected group's members, or is empty with no group selected; the
     * second holds every grouped id, but only when groupFirst is on.
     */
    fun selectionSnapshot(kind: ItemGroupKind, state: PickerState): SelectionEngine.Groups =
        SelectionEngine.Groups(
            state.selectedItemGroup?.let { ids(kind, it) } ?: emptySet(),
            if (state.presentation.groupFirst) allIds(kind) else emptySet()
        )

    fun priority(kind: ItemGroupKind, priority: ItemPriority = ItemPriority.GROUP_FIRST): Boolean {
        val document = data()
        // Reports false whenever writes are disabled, even if the file sets the flag.
        return writable && ItemGroupPriorityFormat.read(document, kind, priority)
    }

    fun setPriority(
        kind: ItemGroupKind,
        enabled: Boolean,
        priority: ItemPriority = ItemPriority.GROUP_FIRST,
    ): Boolean {
        val current = data()
        if (!writable) return false
        // An unchanged value counts as success without writing.
        if (ItemGroupPriorityFormat.read(current, kind, priority) == enabled) return true
        val document = ItemGroupPriorityFormat.withValue(current, kind, enabled, priority)
        return runCatching {
            Global.getSettings().writeJSONToCommon(FILE, document, true)
            root = document
            true
        }.getOrElse {
            Global.getLogger(ItemGroups::class.java).warn("Unable to save group priority.", it)
            false
        }
    }

    fun toggle(kind: ItemGroupKind, group: Int, id: String): Boolean {
        // Before the first load writable may still be true, so it is checked again after data()
        // runs.
        if (group !in 1..10 || id.isBlank() || !writable) return false
        val next = ids(kind, group).toMutableSet()
        // If add fails the id was present and is removed: toggling a in {a} gives {}, toggling b
        // gives {a,b}.
        if (!next.add(id)) next.remove(id)
        val document = JSONObject(data().toString())
        if (!writable) return false
        val groups = document.optJSONObject(kind.field) ?: JSONObject().also { document.put(kind.field, it) }
        groups.put(group.toString(), JSONArray(next.toList()))
        document.put("schemaVersion", 1)
        return runCatching {
            Global.getSettings().writeJSONToCommon(FILE, document, true)
            root = document
            // The cache and revision change only after the write succeeds; on failure false is
            // returned and the cache stays as it was.
            members[kind to group] = LinkedHashSet(next)
            revision++
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic(
                    feature = "item_groups", panel = kind.field, lifecycle = null, target = id,
                    phase = "toggle", status = "success",
                    fields = mapOf("group" to group, "member" to next.contains(id), "count" to next.size)
                )
            }
            true
        }.getOrElse {
            Global.getLogger(ItemGroups::class.java).warn("Unable to save item groups.", it)
            false
        }
    }
}
