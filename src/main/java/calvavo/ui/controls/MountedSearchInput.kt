/*
 * Search input state whose tag suggestions and labels come from the region's session, with the
 * session revision used as the suggestion version.
 */
package calvavo.ui.controls

import calvavo.search.SearchInputState

internal class MountedSearchInput(private val region: MountedFilterRegion) : SearchInputState() {
    override fun tagSuggestions(term: String): List<String> = region.session.tagSuggestions(term)

    override fun tagSuggestionLabel(value: String): String = region.session.tagSuggestionLabel(value)

    /**
     * The getter reads the revision on every access, so the version follows each session revision
     * change.
     */
    override val tagSuggestionVersion: Long get() = region.session.revision
}
