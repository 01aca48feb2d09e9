/*
 * Tests the packaged English texts: every key the code passes to I18n.text as a literal has an
 * English text, that text uses only the placeholders the call fills, and I18n serves it with the
 * placeholders filled.
 */
package calvavo.localization

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EnglishTextsTest {
    /**
     * The packaged en.csv is parsed once for each test instance; checkNotNull throws if
     * packagedText returns null, so every test in the class fails instead of checking against an
     * empty catalog.
     */
    private val english = CsvCatalog.parse(checkNotNull(packagedText(I18n::class.java, "/data/i18n/en.csv")))

    /** Each I18n.text call in the sources: the literal keys of its first argument and the names it fills. */
    private data class Call(val site: String, val keys: List<String>, val names: Set<String>)

    /** The repository root; surefire runs the tests in a folder below it. */
    private val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "mod_info.json").exists() }

    /**
     * Reads every .kt and .java file under src/main/java/calvavo and yields one Call for each
     * "I18n.text(" occurrence, including calls nested inside another call's arguments.
     */
    private fun calls(): List<Call> = File(root, "src/main/java/calvavo").walk()
        .filter { it.isFile && (it.name.endsWith(".kt") || it.name.endsWith(".java")) }
        .flatMap { file ->
            val text = file.readText()
            Regex("""I18n\.text\(""").findAll(text).map { match ->
                val body = argumentsOf(text, match.range.last + 1)
                val first = firstArgument(body)
                // A '$' in the first argument marks a template, whose key is not literal, so that
                // call yields no keys. Otherwise every quoted string that starts with a lowercase
                // letter and has at least one dotted segment counts as a key. For example,
                // "results.weaponCount" counts, "Search" does not, and an if/else yields both of
                // its keys.
                val keys = if ('$' in first) emptyList()
                else Regex(""""([a-z][A-Za-z0-9]*(?:\.[A-Za-z0-9_\-]+)+)"""").findAll(first).map { it.groupValues[1] }.toList()
                // Nested I18n.text calls that have no inner parentheses are removed, so their
                // "name" to pairs are not credited to this call. The outer findAll finds them on
                // their own.
                val rest = body.removePrefix(first).replace(Regex("""I18n\.text\([^()]*\)"""), "")
                // The regex has two alternative groups and only one of them captures, so ifEmpty
                // takes the Pair form when the "to" form is empty.
                val names = Regex(""""([A-Za-z][A-Za-z0-9_]*)"\s+to\b|Pair\(\s*"([A-Za-z][A-Za-z0-9_]*)"""").findAll(rest).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toSet()
                // The site is path:line, where the line is 1 plus the count of newlines before the
                // match.
                Call("${file.path}:${text.substring(0, match.range.first).count { it == '\n' } + 1}", keys, names)
            }
        }.toList()

    /**
     * Scans from start, tracking quotes and parenthesis depth, and returns the text up to the
     * matching closing parenthesis, which is excluded. If the parenthesis is never closed, it
     * returns the rest of the text. For example, "a.b", "n" to f(x)) gives "a.b", "n" to f(x).
     */
    private fun argumentsOf(text: String, start: Int): String {
        var depth = 1
        var quoted = false
        var index = start
        while (index < text.length) {
            val character = text[index]
            if (quoted) {
                // Inside a string, a backslash skips the next character, together with the index++
                // below, so an escaped quote does not end the string. Parentheses inside strings
                // are never counted.
                if (character == '\\') index++ else if (character == '"') quoted = false
            } else when (character) {
                '"' -> quoted = true
                '(' -> depth++
                ')' -> if (--depth == 0) return text.substring(start, index)
            }
            index++
        }
        return text.substring(start)
    }

    /**
     * Returns the text before the first comma at depth 0, counting (), [] and {}, and ignoring
     * commas in strings. Depth starts at 0 because body already excludes the outer parentheses.
     * For example, "a.b", "n" to 1 gives "a.b".
     */
    private fun firstArgument(body: String): String {
        var depth = 0
        var quoted = false
        body.forEachIndexed { index, character ->
            if (quoted) {
                if (character == '"' && body[index - 1] != '\\') quoted = false
            } else when (character) {
                '"' -> quoted = true
                '(', '[', '{' -> depth++
                ')', ']', '}' -> depth--
                ',' -> if (depth == 0) return body.substring(0, index)
            }
        }
        return body
    }

    @Test
    fun `every literal key the code passes to I18n has an English text`() {
        val found = calls()
        // The lower bound stops the key checks from passing on an empty walk.
        assertTrue(found.size > 300)
        val missing = found.flatMap { call -> call.keys.filter { it !in english }.map { "${call.site} $it" } }
        assertEquals(emptyList<String>(), missing)
    }

    @Test
    fun `an English text uses only the placeholders its call fills`() {
        val unfilled = calls().flatMap { call ->
            call.keys.mapNotNull { key ->
                val extra = english[key]?.let(MessageCatalog::parameters).orEmpty() - call.names
                if (extra.isEmpty()) null else "${call.site} $key $extra"
            }
        }
        assertEquals(emptyList<String>(), unfilled)
    }

    @Test
    fun `I18n serves the packaged English text with its placeholders filled`() {
        // reload must run first so the locale and the catalog are English.
        I18n.reload("en")
        assertEquals("en", I18n.locale)
        // The "count" placeholder is filled with 3.
        assertEquals("3 weapons", I18n.text("results.weaponCount", "count" to 3))
        // An unknown key comes back bracketed rather than failing.
        assertEquals("[no.such.key]", I18n.text("no.such.key"))
    }
}
