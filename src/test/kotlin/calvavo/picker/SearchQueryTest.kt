/*
 * Tests the picker search engine: the smart-search syntax parsed into alternative groups of terms,
 * and a document matched against them (one group must hold; excluded terms must not match).
 */
package calvavo.picker

import calvavo.search.SearchDocument
import calvavo.search.SearchField
import calvavo.search.SearchMatcher
import calvavo.search.SearchQueryParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SearchQueryTest {
    /**
     * Treats a tag as matching only when its id equals the term, ignoring the flag.
     */
    private val tagMatcher: (String, String, Boolean) -> Boolean = { id, term, _ -> id == term }

    @Test
    fun `a query splits into alternatives of tag, excluded mod and maker terms`() {
        // | separates alternatives and spaces join terms within one. The prefix # marks a tag, @ a
        // mod and maker: a maker, and - excludes a term.
        val query = SearchQueryParser.parse("#beam -@vanilla|maker:tri")
        assertFalse(query.incomplete)
        assertEquals(2, query.groups.size)
        // The destructuring needs the first group to hold at least two terms.
        val (tag, mod) = query.groups[0]
        assertEquals(SearchField.TAG to "beam", tag.field to tag.text)
        assertEquals(SearchField.MOD to "vanilla", mod.field to mod.text)
        assertTrue(mod.excluded)
        assertEquals(SearchField.MAKER to "tri", query.groups[1].single().field to query.groups[1].single().text)
    }

    @Test
    fun `a document passes when one alternative holds and fails on an excluded term`() {
        val query = SearchQueryParser.parse("#beam -@vanilla|maker:tri")
        val vanillaBeam = SearchDocument("Pulse Beam", "Midline", "Vanilla", "vanilla", setOf("beam"))
        val modBeam = SearchDocument("Pulse Beam", "Midline", "Other", "other", setOf("beam"))
        val vanillaTri = SearchDocument("Lance", "Tri-Tachyon", "Vanilla", "vanilla")
        // The first alternative fails on the excluded vanilla mod, and the second fails because
        // the maker is Midline.
        assertFalse(query.matchesWithTags(vanillaBeam, false, tagMatcher))
        assertTrue(query.matchesWithTags(modBeam, false, tagMatcher))
        // Passes through the maker alternative alone, with no beam tag.
        assertTrue(query.matchesWithTags(vanillaTri, false, tagMatcher))
    }

    @Test
    fun `name matching ignores case and quotes mark an unfinished query`() {
        assertTrue(SearchMatcher.matches("LANCE", "Heavy lance"))
        // A term longer than the word does not match.
        assertFalse(SearchMatcher.matches("lances", "Heavy lance"))
        assertTrue(SearchQueryParser.parse("\"open").incomplete)
    }

    @Test
    fun `the completion range runs past an escaped quote inside quotes`() {
        // The text is the 8 characters @"a\" b". With the caret at 3, inside the quotes, the range
        // covers the whole token, including the escaped quote and the closing quote.
        assertEquals(0 to 8, SearchQueryParser.completionRange("@\"a\\\" b\"", 3))
    }
}
