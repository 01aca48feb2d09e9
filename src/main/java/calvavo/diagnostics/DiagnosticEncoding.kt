/*
 * Renders values as JSON-style text: integers, finite floats and booleans stay bare, maps become
 * objects, iterables and arrays become lists, and everything else, including NaN and infinities,
 * becomes an escaped quoted string.
 */
package calvavo.diagnostics

object DiagnosticEncoding {
    /**
     * Map keys are converted to strings before quoting, so an integer key 1 becomes "1".
     */
    fun encode(value: Any?): String = when (value) {
        null -> "null"
        is Boolean, is Byte, is Short, is Int, is Long -> value.toString()
        is Float ->
            if (value.isFinite()) value.toString() else quote(value.toString())
        is Double ->
            if (value.isFinite()) value.toString() else quote(value.toString())
        is Number -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (key, item) ->
            quote("$key") + ":" + encode(item)
        }
        is Iterable<*> -> value.joinToString(",", "[", "]") { encode(it) }
        is Array<*> -> value.joinToString(",", "[", "]") { encode(it) }
        is BooleanArray -> encode(value.asList())
        is ByteArray -> encode(value.asList())
        is ShortArray -> encode(value.asList())
        is IntArray -> encode(value.asList())
        is LongArray -> encode(value.asList())
        is FloatArray -> encode(value.asList())
        is DoubleArray -> encode(value.asList())
        is CharArray -> encode(value.asList())
        else -> quote(value.toString())
    }

    private fun quote(value: String): String {
        val builder = StringBuilder(value.length + 2)
        builder.append('"')
        for (c in value) {
            when (c) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    if (c < ' ')
                        builder.append("\\u%04x".format(c.code))
                    else
                        builder.append(c)
                }
            }
        }
        builder.append('"')
        return builder.toString()
    }
}
