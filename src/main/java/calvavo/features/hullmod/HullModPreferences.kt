/*
 * The player's hull mod marks (blacklist and favourites), kept in one JSON file in the game's common
 * storage and cached in memory, since the picker reads them on every pass. reload re-reads the file;
 * the toggles write the whole document through HullModPreferenceFormat and only then replace the
 * cache. A document of an unknown version is kept read-only; failureMessageKey then names the notice
 * the overlay shows when a toggle cannot be saved.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import org.json.JSONObject
import calvavo.diagnostics.RFDebugLog

object HullModPreferences {
    const val COMMON_FILE = "calvavo_hullmods.json"

    private var loaded = false
    /** Last document read or written; saves start from it so fields this object does not manage survive. */
    private var document = JSONObject()
    private var marks = HullModMarksSnapshot(emptySet(), emptySet(), true)

    /** I18n key of the notice for the last failed save, or null when nothing needs showing. */
    var failureMessageKey: String? = null
        private set

    val blacklistIds: Set<String>
        get() = snapshot().blacklist

    val favoriteIds: Set<String>
        get() = snapshot().favorites

    fun reload() {
        loaded = false
        snapshot()
    }

    fun toggleBlacklist(id: String): Boolean {
        val current = snapshot()
        val blacklist = current.blacklist.toMutableSet()
        val favorites = current.favorites.toMutableSet()
        if (!blacklist.remove(id)) {
            blacklist.add(id)
            favorites.remove(id)
        }
        return save(blacklist, favorites)
    }

    fun toggleFavorite(id: String): Boolean {
        val current = snapshot()
        val blacklist = current.blacklist.toMutableSet()
        val favorites = current.favorites.toMutableSet()
        if (!favorites.remove(id)) {
            favorites.add(id)
            blacklist.remove(id)
        }
        return save(blacklist, favorites)
    }

    /**
     * Trims, drops blanks and duplicates, and keeps the two sets apart: an id in both stays only
     * blacklisted.
     */
    fun normalizeMarks(blacklist: Iterable<String>, favorites: Iterable<String>): Pair<Set<String>, Set<String>> {
        val normalizedBlacklist = blacklist.map { it.trim() }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
        val normalizedFavorites = favorites.map { it.trim() }.filter { it.isNotEmpty() && it !in normalizedBlacklist }
            .toCollection(LinkedHashSet())
        return normalizedBlacklist to normalizedFavorites
    }

    private fun snapshot(): HullModMarksSnapshot {
        if (loaded) return marks
        loaded = true
        try {
            val settings = Global.getSettings()
            val saved = if (settings.fileExistsInCommon(COMMON_FILE)) settings.readJSONFromCommon(COMMON_FILE, false) else JSONObject()
            marks = HullModPreferenceFormat.decode(saved, marks)
            document = saved
            failureMessageKey = if (marks.writable) null else READ_ONLY_KEY
            RFDebugLog.diagnostic("preferences", "hullmods", null, COMMON_FILE, "load", "success", null, mapOf("writable" to marks.writable, "blacklist" to marks.blacklist.size, "favorites" to marks.favorites.size))
        } catch (error: Exception) {
            // The marks loaded before stay, but nothing is written over a file that could not be read.
            marks = marks.copy(writable = false)
            failureMessageKey = READ_ONLY_KEY
            RFDebugLog.diagnostic("preferences", "hullmods", null, COMMON_FILE, "load", "failure", "read_failed", mapOf("writable" to false, "errorType" to error.javaClass.name))
            Global.getLogger(HullModPreferences::class.java).warn("Unable to load hullmod preferences; marks are read-only.", error)
        }
        return marks
    }

    private fun save(blacklist: Set<String>, favorites: Set<String>): Boolean {
        if (!snapshot().writable) {
            failureMessageKey = READ_ONLY_KEY
            return false
        }
        return try {
            val next = HullModPreferenceFormat.encode(blacklist, favorites, document)
            Global.getSettings().writeJSONToCommon(COMMON_FILE, next, true)
            val (savedBlacklist, savedFavorites) = normalizeMarks(blacklist, favorites)
            document = next
            marks = HullModMarksSnapshot(savedBlacklist, savedFavorites, true)
            failureMessageKey = null
            RFDebugLog.diagnostic("preferences", "hullmods", null, COMMON_FILE, "save", "success")
            true
        } catch (error: Exception) {
            failureMessageKey = SAVE_FAILED_KEY
            RFDebugLog.diagnostic("preferences", "hullmods", null, COMMON_FILE, "save", "failure", "write_failed", mapOf("memoryCommitted" to false, "errorType" to error.javaClass.name))
            Global.getLogger(HullModPreferences::class.java).warn("Unable to save hullmod preferences; memory left unchanged.", error)
            false
        }
    }

    private const val READ_ONLY_KEY = "hullmods.preferencesReadOnly"
    private const val SAVE_FAILED_KEY = "hullmods.preferencesSaveFailed"
}
