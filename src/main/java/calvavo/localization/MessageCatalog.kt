/*
 * Looks up message templates by key and fills {name} placeholders from named arguments. resolve
 * builds a catalog from the English text plus overlays, and takes an overlay value only when it
 * uses the same placeholder names as the English text.
 */
package calvavo.localization

class MessageCatalog(private val messages: Map<String, String>) {

    /**
     * A key with no message renders as the key in brackets, for example "[title]".
     */
    fun text(key: String, vararg arguments: Pair<String, Any?>): String =
        format(messages[key] ?: "[$key]", arguments.toMap())

    companion object {
        // A placeholder name starts with a letter, then letters, digits or underscores, so {count}
        // matches and {1x} does not.
        private val parameter = Regex("\\{([A-Za-z][A-Za-z0-9_]*)\\}")

        fun parameters(text: String): Set<String> =
            parameter.findAll(text).map { it.groupValues[1] }.toSet()

        fun format(
            text: String,
            arguments: Map<String, Any?>,
        ): String = parameter.replace(text) { match ->
            arguments[match.groupValues[1]]?.toString() ?: match.value
        }

        // Overlay entries are only taken for known keys whose placeholders match the English text.
        fun resolve(
            english: Map<String, String>,
            overlays: List<Map<String, String>>,
        ): MessageCatalog {
            val merged = english.toMutableMap()
            // Overlays apply in list order, so a later overlay wins for the same key.
            overlays.forEach { values ->
                values.forEach { (key, value) ->
                    val fallback = english[key] ?: return@forEach
                    if (value.isNotBlank() &&
                        parameters(value) == parameters(fallback)
                    ) {
                        merged[key] = value
                    }
                }
            }
            return MessageCatalog(merged.toMap())
        }
    }
}
