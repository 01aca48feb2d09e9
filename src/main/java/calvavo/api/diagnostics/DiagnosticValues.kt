/*
 * Bounds and sanitises diagnostic data. text cuts a string to 2048 characters and replaces
 * path-like runs with "<path>". snapshot deep-copies a tree of primitives, strings, string-keyed
 * maps and lists under shared limits. causes flattens a throwable's cause chain into maps of type,
 * message and stack lines, all drawn from one character budget.
 */
package calvavo.api.diagnostics

import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.text.Regex

internal object DiagnosticValues {
    // Truncates the value and masks local file system paths.
    fun text(value: String): String =
        value.take(2_048).replace(Regex("(?:[A-Za-z]:[\\\\/]|file:/+|/home/|/Users/)[^\\s\"<>]+"), "<path>")

    /**
     * Any breached limit throws from require or error, so a caller gets a whole copy or nothing;
     * NaN and infinities fail the float checks.
     */
    fun snapshot(value: Any?): Any? {
        // These counters are shared by every recursive call: 2048 nodes in total, and 32768
        // characters across strings and keys.
        var remaining = 2_048
        var characters = 32_768
        fun copy(item: Any?, depth: Int): Any? {
            require(depth <= 8)
            remaining -= 1
            require(remaining >= 0)
            return when (item) {
                null, is Boolean, is Byte, is Short, is Int, is Long -> item
                is Float -> item.also { require(abs(it) <= Float.MAX_VALUE) }
                is Double -> item.also { require(abs(it) <= Double.MAX_VALUE) }
                is String -> text(item).also {
                    characters -= it.length
                    require(characters >= 0)
                }
                is Map<*, *> -> {
                    require(item.size <= 64)
                    item.entries.associate { (key, child) ->
                        require(key is String && key.length <= 96)
                        characters -= key.length
                        require(characters >= 0)
                        key to copy(child, depth + 1)
                    }
                }
                is List<*> -> {
                    require(item.size <= 80)
                    item.map { copy(it, depth + 1) }
                }
                else -> error("unsupported_diagnostic_value")
            }
        }
        return copy(value, 0)
    }

    fun causes(error: Throwable): List<Map<String, Any?>> {
        // An identity set ends the walk at the first repeated throwable, so a cyclic cause chain
        // terminates.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val result = mutableListOf<Map<String, Any?>>()
        var budget = 24_000
        var current: Throwable? = error
        fun bounded(value: String): String {
            // Each string is trimmed to what is left of the budget; with 10 left, a 30-character
            // name keeps 10 and the budget reaches 0.
            val result = text(value).take(max(budget, 0))
            budget -= result.length
            return result
        }
        while (current != null && budget > 0 && result.size < 8 && seen.add(current)) {
            result.add(
                mapOf(
                    "type" to bounded(current.javaClass.name),
                    "message" to bounded(current.message.orEmpty()),
                    "stack" to current.stackTrace.take(80).mapNotNull {
                        if (budget > 0) bounded(it.toString()) else null
                    }
                )
            )
            current = current.cause
        }
        return result
    }
}
