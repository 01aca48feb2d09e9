/*
 * Holds the hull-mod picker's filter state on top of PickerState: search flag, blacklist,
 * favorites, list mode and the source, type and design selections. clearFilters runs the base
 * reset and empties the selections. reset goes further, also forgetting known mod sources, the
 * chosen source mod and design types, and returning the browse view to MOD.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import calvavo.search.PickerState
import calvavo.search.SearchInputState
import calvavo.search.SearchMatcher
import calvavo.sources.HullModSourceView
import java.util.Locale

class HullModState : PickerState(false) {
    var search: Boolean = true
    var blacklistedIds: Set<String> = emptySet()
    var favoriteIds: Set<String> = emptySet()
    var listMode: HullModListMode = HullModListMode.NORMAL
    var selectedHullModSourceIds: Set<String> = emptySet()
    var selectedHullModTypes: Set<String> = emptySet()
    var selectedHullModDesigns: Set<String> = emptySet()

    /**
     * Built once, on first use, from every hull-mod spec's tags, lowercased with Locale.ROOT,
     * deduplicated and sorted, so suggestions come out alphabetically.
     */
    private val hullmodTags by lazy {
        Global.getSettings().allHullModSpecs
            .flatMap { it.tags.orEmpty() }
            .map { it.lowercase(Locale.ROOT) }
            .distinct()
            .sorted()
    }

    override fun createInput() = object : SearchInputState() {
        // Each tag the term matches is offered with a leading # so it can be typed as a tag
        // search.
        override fun tagSuggestions(term: String) =
            hullmodTags.filter { SearchMatcher.matches(term, it) }.map { "#$it" }
    }

    fun clearFilters() {
        super.reset()
        selectedHullModSourceIds = emptySet()
        selectedHullModTypes = emptySet()
        selectedHullModDesigns = emptySet()
        listMode = HullModListMode.NORMAL
    }

    override fun reset() {
        clearFilters()
        input.knownModSources.clear()
        selectedSourceModId = null
        selectedDesignTypes = emptySet()
        sourceBrowse.view = HullModSourceView.MOD
    }
}
