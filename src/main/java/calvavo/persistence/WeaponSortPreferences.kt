/*
 * Keeps a map from sort mode to direction string in a JSON file in common storage. data() loads
 * and validates the file on first use and caches the result, and every other call goes through it.
 * A failed load caches an empty document and disables saving. save writes a modified copy and
 * caches it only after the write succeeds.
 */
package calvavo.persistence

import com.fs.starfarer.api.Global
import org.json.JSONObject

object WeaponSortPreferences {
    private const val FILE = "calvavo_weapon_sort.json"
    private var root: JSONObject? = null
    private var writable = true

    /**
     * After the first call, the cached document is returned without rereading the file, even when
     * it is the empty fallback.
     */
    private fun data(): JSONObject = root ?: runCatching {
        val settings = Global.getSettings()
        (if (settings.fileExistsInCommon(FILE)) settings.readJSONFromCommon(FILE, false) else JSONObject()).also {
            // A missing schemaVersion counts as 1.
            require(PreferenceJson.version(it, 1) == 1) { "Unsupported weapon sort version" }
            // A direction value of any type other than String fails the whole load.
            PreferenceJson.objectField(it, "directions")?.let { values ->
                values.keys().forEach { key -> require(values.get(key as String) is String) }
            }
        }
    }.getOrElse { error ->
        // An unreadable file is never overwritten.
        writable = false
        Global.getLogger(WeaponSortPreferences::class.java).warn("Unable to read weapon sort preferences; preserving the file.", error)
        JSONObject()
    }.also { root = it }

    fun snapshot(): Map<String, String> {
        val document = data()
        val directions = document.optJSONObject("directions")
        val values = LinkedHashMap<String, String>()
        if (directions != null) {
            directions.keys().forEach {
                val key = it as String
                values[key] = directions.getString(key)
            }
        }
        return values
    }

    fun save(mode: String, direction: String): Boolean {
        val current = data()
        // data() runs first because it is what may clear writable.
        if (!writable) return false
        // An unchanged value returns true without writing.
        if (current.optJSONObject("directions")?.optString(mode) == direction) return true
        // Working on a copy keeps the cached root unchanged if the write fails.
        val next = JSONObject(current.toString())
        (next.optJSONObject("directions") ?: JSONObject().also { next.put("directions", it) }).put(mode, direction)
        // schemaVersion is set on every save, so a file without it gains it.
        next.put("schemaVersion", 1)
        return runCatching {
            Global.getSettings().writeJSONToCommon(FILE, next, true)
            root = next
            true
        }.getOrElse { error ->
            Global.getLogger(WeaponSortPreferences::class.java).warn("Unable to save weapon sort preferences.", error)
            false
        }
    }
}
