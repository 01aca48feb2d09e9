/*
 * Resolves search terms to canonical tag IDs through per-locale alias lists and caches each
 * resolution. Every lookup goes through values(), which rebuilds the alias table when I18n.locale
 * differs from the locale it was built for and then empties the resolution cache, so stale aliases
 * are never reused. matches answers known IDs through this table and sends unknown ones to plain
 * text matching. suggestions and dictionaryAliases expose the same table to the search input and
 * to dictionary callers.
 */
package calvavo.search

import calvavo.internal.cataloglib.core.TagAliases
import calvavo.localization.I18n

/** Localized tag dictionary, rebuilt when the locale changes. */
object SearchTags {
    // Canonical tag IDs mapped to their localization keys.
    private val keys = linkedMapOf(
        "ballistic" to "search.tag.ballistic",
        "energy" to "search.tag.energy",
        "missile" to "search.tag.missile",
        "kinetic" to "search.tag.kinetic",
        "emp" to "search.tag.emp",
        "high_explosive" to "search.tag.highExplosive",
        "fragmentation" to "search.tag.fragmentation",
        "beam" to "search.tag.beam",
        "projectile" to "search.tag.projectile",
        "point_defense" to "search.tag.pointDefense",
        "non_pd" to "search.tag.nonPd",
        "limited_ammo" to "search.tag.limitedAmmo",
        "unlimited_ammo" to "search.tag.unlimitedAmmo",
        "regenerating_ammo" to "search.tag.regeneratingAmmo",
        "finite_ammo" to "search.tag.finiteAmmo",
        "other" to "search.tag.other",
        "decorative" to "search.tag.decorative",
        "hybrid" to "search.tag.hybrid",
        "synergy" to "search.tag.synergy",
        "composite" to "search.tag.composite",
        "universal" to "search.tag.universal",
        "launch_bay" to "search.tag.launchBay",
        "built_in" to "search.tag.builtIn",
        "system" to "search.tag.system",
        "station_module" to "search.tag.stationModule",
        "favorite" to "search.tag.favorite",
    )

    /**
     * Holds the locale the alias table was built for; values() compares it with I18n.locale on
     * every call.
     */
    private var language = ""
    private var aliases: Map<String, List<String>> = emptyMap()
    /**
     * Caches resolved ID sets keyed by the normalized term plus the literal flag, so terms that
     * normalize alike share one entry.
     */
    private val resolved = LinkedHashMap<Pair<String, Boolean>, Set<String>>()

    private fun values(): Map<String, List<String>> {
        // keys is never empty, so the isEmpty check forces a build on the first call whatever the
        // locale.
        if (language != I18n.locale || aliases.isEmpty()) {
            // The first value is the canonical ID; the remaining values are accepted aliases.
            aliases = keys.mapValues { (id, key) -> listOf(id) + I18n.text(key).split('|') }
            language = I18n.locale
            resolved.clear()
        }
        return aliases
    }

    private fun matchingIds(term: String, literal: Boolean): Set<String> {
        val values = values()
        val key = SearchMatcher.normalize(term) to literal
        return resolved.getOrPut(key) {
            // Empties the whole cache before adding an entry once 256 are stored, which keeps it
            // at no more than 256 entries.
            if (resolved.size >= 256) resolved.clear()
            TagAliases.resolve(values, term, literal, SearchMatcher.aliasMatcher)
        }
    }

    /** Matches one effective object tag. Unknown modded tags fall back to text matching. */
    fun matches(id: String, term: String, literal: Boolean): Boolean {
        // Normalizes the object's ID before the lookup; an ID outside keys, such as a modded tag,
        // is matched as text against its raw form.
        val canonical = SearchMatcher.normalize(id)
        return if (canonical in keys) canonical in matchingIds(term, literal)
        else SearchMatcher.matches(term, id, literal)
    }

    /** Renders a canonical filter tag as the player's localized label. */
    fun displaySuggestion(query: String): String = '#' + when (query.removePrefix("#")) {
        "ballistic" -> I18n.text("weaponType.ballistic")
        "energy" -> I18n.text("weaponType.energy")
        "missile" -> I18n.text("weaponType.missile")
        "kinetic" -> I18n.text("damage.kinetic")
        "emp" -> I18n.text("search.tag.emp").substringBefore('|')
        "high_explosive" -> I18n.text("damage.highExplosive")
        "fragmentation" -> I18n.text("damage.fragmentation")
        "beam" -> I18n.text("firing.beam")
        "projectile" -> I18n.text("firing.projectile")
        "point_defense" -> I18n.text("defense.pd")
        "non_pd" -> I18n.text("defense.nonPd")
        "limited_ammo" -> I18n.text("ammo.limited")
        "unlimited_ammo" -> I18n.text("ammo.unlimited")
        "regenerating_ammo" -> I18n.text("ammo.selfReload")
        "finite_ammo" -> I18n.text("ammo.noSelfReload")
        "other" -> I18n.text("details.damage.other")
        "decorative" -> I18n.text("details.mount.decorative")
        "favorite" -> I18n.text("favorites.add")
        else -> query.removePrefix("#")
    }

    /** Returns `#`-prefixed tag IDs whose aliases match [term], leaving out internal tags. */
    fun suggestions(term: String): List<String> =
        matchingIds(term, literal = false)
            .filterNot { it in FilterOptions.internalTags }
            .map { "#$it" }

    /** Creates the input state that offers tag suggestions and their labels. */
    internal fun inputState(): SearchInputState = object : SearchInputState() {
        // Connects the input state to this dictionary, so suggestions and their labels use the
        // current locale's aliases.
        override fun tagSuggestions(term: String): List<String> = suggestions(term)

        override fun tagSuggestionLabel(value: String): String = displaySuggestion(value)
    }

    /**
     * Moves the canonical ID to the end of each list; for example, ["ballistic", "A", "B"] becomes
     * ["A", "B", "ballistic"].
     */
    internal fun dictionaryAliases(): Map<String, List<String>> =
        values().mapValues { (id, values) -> values.drop(1) + id }

    /**
     * Checks only canonical IDs after normalization; localized aliases are not counted as known.
     */
    internal fun known(id: String): Boolean = SearchMatcher.normalize(id) in keys
}
