/*
 * Parses CSV text with a key,text header into a map from key to translation text. It rejects stray
 * or unclosed quotes, wrong column counts, and blank or duplicate keys. A character loop fills a
 * field buffer, and the local endField and endRow closures share the quoted and closedQuote flags
 * to build rows. The rows are then validated, and any key with blank text is left out of the
 * result.
 */
package calvavo.localization

internal object CsvCatalog {
    fun parse(input: String): Map<String, String> {
        val text = input.removePrefix("\uFEFF")
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var closedQuote = false
        fun endField() { row += field.toString(); field.setLength(0); closedQuote = false }
        // A row whose fields are all blank, such as an empty line, is discarded, so blank lines
        // may appear anywhere.
        fun endRow() { endField(); if (row.any(String::isNotBlank)) rows += row; row = mutableListOf() }
        var index = 0
        while (index < text.length) {
            val character = text[index]
            when {
                quoted && character == '"' -> {
                    // Inside quotes, a doubled quote yields one literal quote, so "a""b" becomes
                    // a"b, while a single quote ends the quoted part.
                    if (text.getOrNull(index + 1) == '"') { field.append('"'); index++ }
                    else { quoted = false; closedQuote = true }
                }
                quoted -> field.append(character)
                character == '"' -> {
                    require(field.isEmpty() && !closedQuote) { "Unexpected CSV quote" }
                    quoted = true
                }
                character == ',' -> endField()
                character == '\n' || character == '\r' -> {
                    endRow()
                    // CRLF is consumed as one line break.
                    if (character == '\r' && text.getOrNull(index + 1) == '\n') index++
                }
                else -> {
                    require(!closedQuote) { "Text after closing CSV quote" }
                    field.append(character)
                }
            }
            index++
        }
        require(!quoted) { "Unclosed CSV quote" }
        // Flushes the last row when the input lacks a trailing newline, and closedQuote keeps a
        // final empty quoted field.
        if (field.isNotEmpty() || row.isNotEmpty() || closedQuote) endRow()
        require(rows.firstOrNull() == listOf("key", "text")) { "Expected CSV header key,text" }
        val result = mutableMapOf<String, String>()
        val seen = mutableSetOf<String>()
        rows.drop(1).forEach {
            require(it.size == 2 && it[0].isNotBlank()) { "Expected key,text CSV row" }
            require(seen.add(it[0])) { "Duplicate CSV key: ${it[0]}" }
            // A key with blank text still counts toward the duplicate check but is not put in the
            // map.
            if (it[1].isNotBlank()) result[it[0]] = it[1]
        }
        return result
    }
}
