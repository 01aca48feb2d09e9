/*
 * Text matching shared by the searches: lower-case normalization and substring or exact matching
 * through TextMatcher, plus the alias matcher that TagAliases resolves tag queries with. No pinyin
 * provider is available, so CJK names match by substring only.
 */
package calvavo.search

import calvavo.internal.cataloglib.core.TagAliases
import calvavo.internal.cataloglib.core.TextMatcher

object SearchMatcher {
    private val pinyin: TextMatcher.Pinyin? = null

    fun normalize(value: String): String = TextMatcher.normalize(value)

    fun matches(query: String, value: String, literal: Boolean = false): Boolean =
        TextMatcher.matches(query, value, literal, false, pinyin)

    val aliasMatcher: TagAliases.Matcher =
        TagAliases.Matcher { query, alias, literal, exact -> TextMatcher.matches(query, alias, literal, exact, pinyin) }
}
