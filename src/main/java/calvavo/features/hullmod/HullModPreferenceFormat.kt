/*
 * Converts hull mod marks to and from saved preference JSON. encode runs decode on the original
 * first, then writes the version 2 layout onto a copy so other fields survive.
 */
package calvavo.features.hullmod

import org.json.JSONArray
import org.json.JSONObject
import calvavo.persistence.PreferenceJson

object HullModPreferenceFormat {
    const val VERSION = 2

    fun decode(saved: JSONObject, previous: HullModMarksSnapshot = HullModMarksSnapshot(emptySet(), emptySet(), true)): HullModMarksSnapshot {
        val version = PreferenceJson.version(saved, 0)
        // Unknown versions keep the previous marks but become read-only.
        if (version !in 0..VERSION) return previous.copy(writable = false)
        // Versions 0 and 1 held only a top-level blacklist, so favorites start empty.
        if (version <= 1) {
            return HullModMarksSnapshot(
                PreferenceJson.ids(saved, "hullModBlacklist"),
                emptySet(),
                true
            )
        }
        // From version 2 on, a missing hullmods object throws.
        val hullmods = PreferenceJson.objectField(saved, "hullmods") ?: error("Missing hullmods")
        val (blacklist, favorites) = HullModPreferences.normalizeMarks(
            PreferenceJson.ids(hullmods, "blacklist"),
            PreferenceJson.ids(hullmods, "favorites")
        )
        return HullModMarksSnapshot(blacklist, favorites, true)
    }

    fun encode(
        blacklist: Iterable<String>,
        favorites: Iterable<String>,
        original: JSONObject = JSONObject()
    ): JSONObject {
        // A version outside 0..2 makes decode report writable false, so this throws rather than
        // overwrite it.
        require(decode(original).writable) { "Unsupported hullmod preferences version" }
        val (normalizedBlacklist, normalizedFavorites) =
            HullModPreferences.normalizeMarks(blacklist, favorites)
        // Parsing the string gives a separate object, so the caller's original is not mutated.
        val copy = JSONObject(original.toString())
        return copy
            .put("schemaVersion", VERSION)
            .put("hullmods", (PreferenceJson.objectField(copy, "hullmods") ?: JSONObject())
                .put("blacklist", JSONArray(normalizedBlacklist.toList()))
                .put("favorites", JSONArray(normalizedFavorites.toList())))
    }
}
