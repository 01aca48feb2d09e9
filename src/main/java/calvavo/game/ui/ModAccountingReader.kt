/*
 * Reads a numeric counter from custom data by following field names through nested maps or object
 * fields.
 */
package calvavo.game.ui

object ModAccountingReader {
    fun read(customData: Map<String, Any?>, key: String, fields: List<String>): Double? {
        // A missing key, or a null met anywhere along the path, returns null.
        var current: Any? = customData[key] ?: return null
        for (field in fields) {
            current = when (val value = current ?: return null) {
                is Map<*, *> -> value[field]
                else -> {
                    // Non-map values are searched for non-static fields matching the name, and
                    // anything other than exactly one match throws.
                    val matches = GameAccess
                        .getFieldsMatching(value, field, null, null, true)
                        .filterNot { it.isStatic }
                    if (matches.size != 1) throw IllegalArgumentException("missing-or-ambiguous-field")
                    matches.single().get(value)
                }
            }
        }
        // The final value must be null or a Number. A non-numeric value throws, and a Number is
        // returned as a Double.
        require(current == null || current is Number) { "non-numeric-counter" }
        return (current as? Number)?.toDouble()
    }
}
