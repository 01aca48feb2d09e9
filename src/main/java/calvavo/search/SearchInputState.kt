/*
 * Holds search box state: the editor, the raw query text, the focus flag, the current editor owner
 * and a cached parsed query. Subclasses override the tag suggestion hooks. reset() bumps
 * searchResetVersion so holders can notice a reset.
 */
package calvavo.search

open class SearchInputState {
    val searchEditor = SearchEditor()

    private var parsedText: String? = null

    private var parsedSearch = SearchQuery(emptyList())

    var currentSearch: String = ""

    var searchFocused = false

    private var editorOwner: Any? = null

    val knownModSources = linkedMapOf<String, String>()

    internal var searchResetVersion = 0L
        private set

    internal fun mountEditor(owner: Any) {
        editorOwner = owner
    }

    internal fun ownsEditor(owner: Any): Boolean = editorOwner === owner

    /**
     * Only the current owner can detach, so a stale owner unmounting late never drops a newer one.
     */
    internal fun unmountEditor(owner: Any) {
        if (editorOwner === owner) {
            editorOwner = null
        }
    }

    /**
     * The parse is cached by text and redone only when currentSearch has changed since the last
     * call.
     */
    fun searchQuery(): SearchQuery {
        if (parsedText != currentSearch) {
            parsedSearch = SearchQueryParser.parse(currentSearch)
            parsedText = currentSearch
        }
        return parsedSearch
    }

    open fun tagSuggestions(term: String): List<String> = emptyList()
    open fun tagSuggestionLabel(value: String): String = value
    open val tagSuggestionVersion: Long get() = 0L

    open fun reset() {
        searchResetVersion += 1
        currentSearch = ""
        searchFocused = false
    }
}
