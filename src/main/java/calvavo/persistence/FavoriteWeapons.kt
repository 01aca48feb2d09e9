/*
 * Keeps the player's favorite weapons per slot key, plus favorite wing IDs, in one JSON file in
 * the game's common storage, shared across saves. The first read loads that file. If the file does
 * not exist yet, it converts the sector's older persistent data into the current schema instead.
 * Either way it validates the data and caches it, and later calls reuse the cache until reconcile
 * clears it. Every change builds a modified copy, writes the whole document, and only then
 * replaces the cached state. Stored weapon IDs are filtered against the weapon specs currently
 * loaded.
 */
package calvavo.persistence

import com.fs.starfarer.api.Global
import org.json.JSONArray
import org.json.JSONObject
import calvavo.diagnostics.RFDebugLog

object FavoriteWeapons {
    /**
     * Sector persistent-data key, read only when the common file is missing, for a one-time
     * import.
     */
    private const val PERSISTENT_KEY = "calvavo_favorite_weapons_v1"
    /**
     * Separator between slot and weapon ID in legacy single-string entries.
     */
    private const val ENTRY_SEPARATOR = "\uE000"
    /**
     * Older separator, rewritten to the current one before an entry is split.
     */
    private const val LEGACY_SEPARATOR = "\u0000"
    const val COMMON_FILE = "calvavo_favorites.json"

    /**
     * Set before the load attempt, so a failed load is not retried until reconcile resets it.
     */
    private var loaded = false
    /**
     * Full JSON last read or written; save starts from a copy of it, so top-level fields this
     * object does not manage are kept.
     */
    private var document = JSONObject()
    private var cachedEntries: MutableMap<String, MutableSet<String>>? = null
    private var cachedWingEntries: MutableSet<String>? = null
    /**
     * Becomes true only after the weapon specs were read successfully, so a failed read is tried
     * again on the next call.
     */
    private var activeWeaponIdsLoaded = false
    private var cachedActiveWeaponIds: Set<String>? = null

    /** Drops all cached state and reloads the favorites and the list of known weapon IDs. */
    fun reconcile() {
        loaded = false
        cachedEntries = null
        cachedWingEntries = null
        activeWeaponIdsLoaded = false
        cachedActiveWeaponIds = null
        entries()
        activeWeaponIds()
    }

    /**
     * Returns the stored favorites for slotKey that still exist as weapon specs, in stored order:
     * stored {a, b} with only a loaded gives {a}. If the spec list cannot be read, every stored ID
     * is returned.
     */
    fun idsForSlot(slotKey: String): Set<String> {
        val active = activeWeaponIds()
        return entries()?.get(slotKey).orEmpty()
            .filterTo(linkedSetOf()) { active == null || it in active }
    }

    fun isFavorite(slotKey: String, weaponId: String) = entries()?.get(slotKey)?.contains(weaponId) == true

    fun setFavorite(slotKey: String, weaponId: String, favorite: Boolean): Boolean {
        if (!slotKey.isValidPart() || !weaponId.isValidPart()) return false
        val source = entries() ?: return false
        // Deep copy, so the cache stays untouched if save fails; save installs the new map only
        // after writing.
        val next = source.mapValuesTo(linkedMapOf()) { it.value.toMutableSet() }
        if (favorite) next.getOrPut(slotKey) { linkedSetOf() }.add(weaponId)
        else {
            next[slotKey]?.remove(weaponId)
            // Empty slots are dropped, so the file holds no empty arrays.
            if (next[slotKey]?.isEmpty() == true) next.remove(slotKey)
        }
        // cachedWingEntries is always set when entries() returned non-null, so the current wings
        // are saved unchanged alongside.
        return save(next, cachedWingEntries!!.toSet())
    }

    fun wingIds(): Set<String> {
        entries()
        // Returns a copy, so callers cannot change the cache; empty when nothing has loaded.
        return cachedWingEntries?.toSet().orEmpty()
    }

    fun isWingFavorite(wingId: String) = wingIds().contains(wingId)

    fun setWingFavorite(wingId: String, favorite: Boolean): Boolean {
        if (!wingId.isValidPart()) return false
        val source = entries() ?: return false
        val wings = cachedWingEntries!!.toMutableSet()
        if (favorite) wings.add(wingId) else wings.remove(wingId)
        return save(source, wings)
    }

    /**
     * Loads on the first call and returns the cached map afterwards. A null result means nothing
     * could be loaded, and the setters then refuse changes.
     */
    private fun entries(): MutableMap<String, MutableSet<String>>? {
        if (loaded) return cachedEntries
        loaded = true
        return try {
            val settings = Global.getSettings()
            val commonExists = settings.fileExistsInCommon(COMMON_FILE)
            // Older saves kept favorites in the sector's persistent data; they are imported once.
            val legacy = if (commonExists) null else Global.getSector()?.persistentData?.get(PERSISTENT_KEY)
            // With neither a common file nor legacy data, normalize(null) yields an empty schema 3
            // document, which is written only by the first save.
            val loadedDocument = if (commonExists) settings.readJSONFromCommon(COMMON_FILE, false) else JSONObject(normalize(legacy))
            val version = PreferenceJson.version(loadedDocument, -1)
            // Output of normalize always has version 3; a common file may hold version 2 or 3.
            require(version == 2 || version == 3) { "Unsupported favorites schema: $version" }
            val slots = PreferenceJson.objectField(loadedDocument, "weaponsBySlot") ?: error("Missing weaponsBySlot")
            val entries = linkedMapOf<String, MutableSet<String>>()
            val keys = slots.keys()
            while (keys.hasNext()) {
                val slot = keys.next() as String
                require(slot.isValidPart()) { "Invalid slot ID" }
                val ids = PreferenceJson.ids(slots, slot)
                require(ids.all { it.isValidPart() }) { "Invalid weapon ID" }
                entries[slot] = ids.toMutableSet()
            }
            // Version 2 documents may lack wingIds; version 3 documents must have them.
            require(version != 3 || loadedDocument.has("wingIds")) { "Missing wingIds" }
            val loadedWingIds = PreferenceJson.ids(loadedDocument, "wingIds")
            require(loadedWingIds.all { it.isValidPart() }) { "Invalid wing ID" }
            // Legacy data is copied to the common file as soon as it validates, so later loads
            // read the file and the import happens once.
            if (!commonExists && legacy != null) {
                settings.writeJSONToCommon(COMMON_FILE, loadedDocument, true)
            }
            document = loadedDocument
            cachedEntries = entries
            cachedWingEntries = loadedWingIds.toMutableSet()
            RFDebugLog.diagnostic("preferences", "favorites", null, target = COMMON_FILE, phase = "load", status = "success", reason = null, fields = mapOf("legacyImported" to (!commonExists && legacy != null), "scope" to "common"))
            entries
        } catch (error: Exception) {
            RFDebugLog.diagnostic("preferences", "favorites", null, target = COMMON_FILE, phase = "load", status = "failure", reason = "read_or_import_failed", fields = mapOf("writable" to false, "errorType" to error.javaClass.name))
            Global.getLogger(FavoriteWeapons::class.java).warn("Unable to load shared favorites; source data left unchanged.", error)
            // Returns whatever was cached before, which is null after reconcile or on the first
            // load.
            cachedEntries
        }
    }

    private fun save(entries: Map<String, Set<String>>, wings: Set<String>): Boolean {
        return try {
            // The string round trip gives an independent copy, so document changes only after the
            // write succeeds.
            val next = JSONObject(document.toString())
            val slots = JSONObject()
            entries.forEach { (slot, ids) -> slots.put(slot, JSONArray(ids.toList())) }
            // Always writes schema 3, so a version 2 file is upgraded on its first save.
            next.put("schemaVersion", 3).put("weaponsBySlot", slots).put("wingIds", JSONArray(wings.toList()))
            Global.getSettings().writeJSONToCommon(COMMON_FILE, next, true)
            document = next
            cachedEntries = entries.mapValuesTo(linkedMapOf()) { it.value.toMutableSet() }
            cachedWingEntries = wings.toMutableSet()
            RFDebugLog.diagnostic("preferences", "favorites", null, target = COMMON_FILE, phase = "save", status = "success")
            true
        } catch (error: Throwable) {
            RFDebugLog.diagnostic("preferences", "favorites", null, target = COMMON_FILE, phase = "save", status = "failure", reason = "write_failed", fields = mapOf("memoryCommitted" to false, "errorType" to error.javaClass.name))
            Global.getLogger(FavoriteWeapons::class.java).warn("Unable to save shared favorites; memory left unchanged.", error)
            false
        }
    }

    /**
     * Converts any legacy value into a schema 3 map with weaponsBySlot and wingIds; for schema
     * maps, other top-level fields are carried along. Entries with invalid parts are dropped
     * silently, while a malformed schema map or an unknown value type throws and fails the load.
     */
    private fun normalize(value: Any?): Map<String, Any?> {
        val extensions = linkedMapOf<String, Any?>()
        val slotAssignments = linkedMapOf<String, MutableSet<String>>()
        val wingIds = linkedSetOf<String>()
        fun add(slot: String, id: String) {
            if (slot.isValidPart() && id.isValidPart()) {
                slotAssignments.getOrPut(slot) { linkedSetOf() }.add(id)
            }
        }
        fun migrate(entry: String) {
            val normalized = entry.replace(LEGACY_SEPARATOR, ENTRY_SEPARATOR)
            val index = normalized.indexOf(ENTRY_SEPARATOR)
            // Accepts exactly one separator with a non-empty slot before it. For example, slotA,
            // separator, gun gives slot slotA and ID gun, while a leading separator or a second
            // one discards the entry.
            if (index > 0 && normalized.indexOf(ENTRY_SEPARATOR, index + 1) < 0) {
                val slot = normalized.substring(0, index)
                val id = normalized.substring(index + 1)
                add(slot, id)
            }
        }
        fun migrateMap(map: Map<*, *>) {
            for ((keyObject, values) in map) {
                val slot = keyObject as? String ?: continue
                // A loose map may hold a list, an array, a map of IDs to true, or a single ID
                // string per slot; other value types are ignored.
                when (values) {
                    is Collection<*> -> values.filterIsInstance<String>().forEach { add(slot, it) }
                    is Array<*> -> values.filterIsInstance<String>().forEach { add(slot, it) }
                    is Map<*, *> -> values.filterValues { it == true }.keys.filterIsInstance<String>().forEach { add(slot, it) }
                    is String -> add(slot, values)
                }
            }
        }
        when (value) {
            null -> Unit
            is Collection<*> -> value.filterIsInstance<String>().forEach(::migrate)
            is Array<*> -> value.filterIsInstance<String>().forEach(::migrate)
            is String -> migrate(value)
            is Map<*, *> -> {
                if (value.containsKey("schemaVersion")) {
                    // Unknown top-level fields are carried over unchanged.
                    value.forEach { (key, item) ->
                        require(key is String) { "Invalid favorites extension key" }
                        extensions[key] = item
                    }
                    require(value["schemaVersion"] == 2 || value["schemaVersion"] == 3) { "Unsupported favorites schema: ${value["schemaVersion"]}" }
                    val slots = value["weaponsBySlot"] as? Map<*, *> ?: throw IllegalArgumentException("Invalid favorites weaponsBySlot")
                    // Schema maps are checked strictly: every slot must be a string key holding a
                    // collection of strings only.
                    slots.forEach { (key, row) -> require(key is String && row is Collection<*> && row.all { it is String }) { "Invalid favorites slot collection" } }
                    migrateMap(slots)
                    if (value["schemaVersion"] == 3) {
                        val wings = value["wingIds"] as? Collection<*> ?: throw IllegalArgumentException("Invalid favorites wingIds")
                        require(wings.all { it is String }) { "Invalid wing ID type" }
                        // Wrong types throw above, but wing IDs that fail isValidPart are just
                        // dropped.
                        wings.filterIsInstance<String>().filterTo(wingIds) { it.isValidPart() }
                    }
                } else migrateMap(value)
            }
            else -> error("Unsupported favorites data type: ${value.javaClass.name}")
        }
        // Set last, so these three keys replace any carried-over values.
        extensions["schemaVersion"] = 3
        extensions["weaponsBySlot"] = slotAssignments
        extensions["wingIds"] = wingIds
        return extensions
    }

    private fun activeWeaponIds(): Set<String>? {
        if (activeWeaponIdsLoaded) return cachedActiveWeaponIds
        // Blank or null weapon IDs are skipped; any exception while reading the specs yields null.
        val active = runCatching { Global.getSettings().allWeaponSpecs.asSequence().mapNotNull { it.weaponId?.takeIf(String::isNotBlank) }.toSet() }.getOrNull()
        if (active != null) {
            cachedActiveWeaponIds = active
            activeWeaponIdsLoaded = true
        }
        return active
    }

    /** Non-blank, and free of control characters, lone surrogates and U+FFFE/U+FFFF. */
    private fun String.isValidPart(): Boolean = isNotBlank() && codePoints().allMatch { it == 9 || it == 10 || it == 13 || it in 32..0xD7FF || it in 0xE000..0xFFFD || it in 0x10000..0x10FFFF }
}
