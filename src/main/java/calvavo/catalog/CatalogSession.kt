/*
 * Wraps one CatalogRequest as a picker whose PickerState holds the search text and the range,
 * source and design selections, while a FilterSession built once from the request's groups and
 * entries holds the option choices. Before reading or changing choices, the public calls first
 * drop any choice sitting in a group whose visibleWhen is now false. filtered() pushes the picker
 * state into the filters as FilterConditions and maps the returned ids back to request entries.
 * clear resets both holders.
 */
package calvavo.catalog

import calvavo.api.dialogs.CatalogEntry
import calvavo.api.dialogs.CatalogGroup
import calvavo.api.dialogs.CatalogOption
import calvavo.api.dialogs.CatalogRequest
import calvavo.search.FilterCandidate
import calvavo.search.FilterConditions
import calvavo.search.FilterSession
import calvavo.search.PickerState
import calvavo.search.SearchInputState
import calvavo.sources.ModSource

internal class CatalogSession(val request: CatalogRequest) {
    /**
     * Tag suggestions are limited to tags carried by at least one entry.
     */
    private val candidateTags = request.entries.flatMap { it.document.value.tags }.toSet()
    val state: PickerState =
        object : PickerState(weapons = true) {
            override fun createInput(): SearchInputState =
                object : SearchInputState() {
                    override fun tagSuggestions(term: String) = request.tags.suggestions(term, candidateTags)
                    override fun tagSuggestionLabel(value: String) = request.tags.suggestionLabel(value)
                }
        }
    private val filters =
        FilterSession(
            options = request.groups.associate { group -> group.id to group.options.map(CatalogOption::id).toSet() },
            candidates =
                request.entries.map { entry ->
                    FilterCandidate(
                        entry.id,
                        entry.document,
                        entry.facets,
                        entry.blueprintItemId,
                        ModSource.id(entry.document.value.modId) ?: "__calvavo_vanilla__",
                        entry.document.value.maker,
                        entry.range,
                    )
                },
            tags = request.tags,
            scopes = request.blueprintGroupScopes,
            selector = "blueprint",
            defaultScope = request.entries.mapNotNull(CatalogEntry::blueprintItemId).distinct().singleOrNull(),
            rangeEnabled = request.rangeFilter,
            rangeScopes = if (request.blueprintGroupScopes.isEmpty()) emptySet() else setOf("weapon_bp", "fighter_bp"),
            requirements = request.groups.filter { it.enabledWhen.isNotEmpty() }.associate { it.id to it.enabledWhen },
        )

    // Drops choices made in groups that are currently hidden.
    private fun syncVisibility() {
        val current = filters.snapshotChoices()
        val hidden = request.groups.filterNot { it.visibleWhen() }.map(CatalogGroup::id).toSet()
        // For example, choices in groups a and b with b hidden leave only a's choice.
        val next = current.filterKeys { it !in hidden }
        // Restoring only on change leaves the filter session untouched when nothing is hidden.
        if (next != current) filters.restoreChoices(next)
    }

    fun activeGroups(): List<CatalogGroup> {
        syncVisibility()
        return request.groups.filter { it.visibleWhen() && filters.groupActive(it.id) }
    }

    fun rangeFilterActive() = filters.rangeActive()

    fun selected(group: String, option: String) = filters.selected(group, option)

    fun groupEnabled(group: String) =
        filters.groupEnabled(group) && request.groups.single { it.id == group }.visibleWhen()

    fun choose(group: String, option: String) {
        syncVisibility()
        // A hidden group ignores the choice; an unknown group id falls through to filters.choose.
        if (request.groups.singleOrNull { it.id == group }?.visibleWhen() == false) return
        filters.choose(group, option)
    }

    fun clear() {
        filters.clear()
        state.reset()
    }

    fun close() = filters.close()

    fun filtered(): List<CatalogEntry> {
        syncVisibility()
        filters.update(
            FilterConditions(
                query = state.input.currentSearch,
                sources = state.selectedSourceModIds,
                designs = state.selectedDesignTypes,
                lowerRange = state.lowerRange.takeIf { it > state.minRange },
                upperRange = state.upperRange.takeIf { it < state.maxRange },
            )
        )
        val shown = filters.filtered().ids.toHashSet()
        // Filtering request.entries keeps the request's order; the hash set makes each membership
        // check constant time.
        return request.entries.filter { it.id in shown }
    }
}
