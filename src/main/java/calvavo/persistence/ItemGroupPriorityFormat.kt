/*
 * Reads and writes boolean flags stored under priorities, then the kind's field, then the flag's
 * field, in the item-groups JSON document. read treats any missing level as false. withValue
 * builds missing levels on a copy, so the caller's document is left unchanged.
 */
package calvavo.persistence

import org.json.JSONObject

object ItemGroupPriorityFormat {

    fun read(
        document: JSONObject,
        kind: ItemGroupKind,
        priority: ItemPriority = ItemPriority.GROUP_FIRST,
    ): Boolean = document
        .optJSONObject("priorities")
        ?.optJSONObject(kind.field)
        ?.optBoolean(priority.field, false)
        ?: false

    fun withValue(
        document: JSONObject,
        kind: ItemGroupKind,
        enabled: Boolean,
        priority: ItemPriority = ItemPriority.GROUP_FIRST,
    ): JSONObject {
        // Parsing the serialized text yields a separate object tree, so the puts below never touch
        // the input document.
        val copy = JSONObject(document.toString())
        val priorities = copy.optJSONObject("priorities") ?: JSONObject().also {
            copy.put("priorities", it)
        }
        val kindPriorities = priorities.optJSONObject(kind.field) ?: JSONObject().also {
            priorities.put(kind.field, it)
        }
        kindPriorities.put(priority.field, enabled)
        // Every write stamps schemaVersion 1.
        copy.put("schemaVersion", 1)
        return copy
    }
}
