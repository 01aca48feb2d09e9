/*
 * Validates JSON preference documents field by field and throws on a wrong type instead of
 * coercing it. version, objectField and ids each return a default for an absent key and throw for
 * a present but malformed one. validateGroups combines them to check a whole item groups document.
 */
package calvavo.persistence

import org.json.JSONArray
import org.json.JSONObject

object PreferenceJson {
    fun version(document: JSONObject, missing: Int): Int {
        if (!document.has("schemaVersion")) return missing
        val raw = document.get("schemaVersion")
        // Integers parse as Int or Long, so a Double such as 1.0 is rejected here rather than
        // truncated.
        if (raw !is Int && raw !is Long) throw IllegalArgumentException("Invalid schemaVersion type")
        val number = (raw as Number).toLong()
        // Negative values and values such as 3000000000 throw instead of wrapping on toInt.
        return number.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
            ?: throw IllegalArgumentException("Invalid schemaVersion value")
    }

    fun objectField(document: JSONObject, key: String): JSONObject? =
        if (!document.has(key)) null
        else document.get(key) as? JSONObject ?: error("Invalid object: $key")

    fun ids(document: JSONObject, key: String): Set<String> {
        if (!document.has(key)) return emptySet()
        val array = document.get(key) as? JSONArray ?: error("Invalid array: $key")
        // Trimmed blanks are dropped, and LinkedHashSet removes duplicates while keeping
        // first-seen order, so [" a", "a", ""] gives {"a"}.
        return (0 until array.length()).map {
            array.get(it) as? String ?: error("Invalid ID: $key[$it]")
        }.map { it.trim() }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
    }

    fun validateGroups(document: JSONObject) {
        require(version(document, 1) == 1) { "Unsupported item groups version" }
        // Only slot keys "1" to "10" are checked; other keys in a group are ignored.
        ItemGroupKind.values().forEach { kind ->
            objectField(document, kind.field)?.let { group ->
                for (slot in 1..10) ids(group, slot.toString())
            }
        }
        // Priorities are optional; any priority field present must hold a Boolean.
        val priorities = objectField(document, "priorities") ?: return
        ItemGroupKind.values().forEach { kind ->
            objectField(priorities, kind.field)?.let { value ->
                ItemPriority.values().forEach { priority ->
                    if (value.has(priority.field)) require(value.get(priority.field) is Boolean) {
                        "Invalid priority: ${kind.field}.${priority.field}"
                    }
                }
            }
        }
    }
}
