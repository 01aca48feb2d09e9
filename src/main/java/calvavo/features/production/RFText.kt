/*
 * Texts of the production source tree by their short keys. The rows the hull mod source tree also
 * shows use its I18n entries; the other keys are read from I18n as "source.<key>" (the expand and
 * collapse tooltips keep a %d for the entry count).
 */
package calvavo.features.production

import calvavo.localization.I18n

internal object RFText {
    private val shared = mapOf(
        "source_all_mods" to "hullmods.allModSources",
        "search_no_matches" to "source.noMatches",
    )

    fun get(key: String): String = I18n.text(shared[key] ?: "source.$key")
}
