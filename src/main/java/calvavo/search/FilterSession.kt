/*
 * Holds one filtering session over a validated candidate list, combining facet choices in
 * CatalogFacets with FilterConditions and two compiled text queries. Every call must come from the
 * creating thread and, apart from isCurrent and close, before close. Candidate changes bump one
 * generation counter and condition changes the other; filtered stamps both, with the session
 * identity, into each FilterResult so isCurrent can spot stale results. close is final and later
 * calls throw.
 */
package calvavo.search

import java.util.Collections
import calvavo.api.search.CompiledQuery
import calvavo.api.search.Searches
import calvavo.api.search.TagDictionary
import calvavo.internal.cataloglib.core.CatalogFacets

class FilterSession(
    options: Map<String, Set<String>>,
    candidates: List<FilterCandidate>,
    private val tags: TagDictionary,
    scopes: Map<String, String> = emptyMap(),
    selector: String = "blueprint",
    defaultScope: String? = null,
    rangeEnabled: Boolean = false,
    rangeScopes: Set<String> = emptySet(),
    requirements: Map<String, Map<String, String>> = emptyMap(),
) {
    private val thread = Thread.currentThread()
    /**
     * Private marker object that ties each FilterResult to this session.
     */
    private val identity = Any()
    private val options = options.mapValues { item -> item.value.toSet() }
    private val facets = CatalogFacets(
        this.options,
        scopes,
        selector,
        defaultScope,
        rangeEnabled,
        rangeScopes,
        requirements,
    )
    /**
     * Must stay below the options property, because snapshot validates against it.
     */
    private var list = snapshot(candidates)
    private var modes = FilterConditions()
    private var query: CompiledQuery = Searches.compile("", tags)
    private var external: CompiledQuery = Searches.compile("", tags)
    private var firstGeneration = 0L
    private var secondGeneration = 0L
    private var ended = false

    private fun checkOpen() {
        check(Thread.currentThread() == thread)
        check(!ended)
    }

    fun assertOpen() = checkOpen()

    private fun snapshot(values: List<FilterCandidate>): List<FilterCandidate> {
        // Candidate ids must be unique, and every facet group and value must appear in options, or
        // construction and replace fail.
        require(values.map(FilterCandidate::id).toSet().size == values.size) { "Duplicate candidate identity" }
        values.forEach { candidate ->
            candidate.facets.forEach { (group, values) ->
                require(options[group]?.containsAll(values) == true) { "Unknown facet $group" }
            }
        }
        return values.toList()
    }

    fun groupActive(id: String): Boolean {
        checkOpen()
        return facets.groupActive(id)
    }

    fun rangeActive(): Boolean {
        checkOpen()
        return facets.rangeActive()
    }

    fun selected(group: String, option: String): Boolean {
        checkOpen()
        return facets.selected(group, option)
    }

    fun groupEnabled(group: String): Boolean {
        checkOpen()
        return facets.groupEnabled(group)
    }

    fun snapshotChoices(): Map<String, String> {
        checkOpen()
        return facets.snapshotChoices()
    }

    fun restoreChoices(values: Map<String, String>) {
        checkOpen()
        facets.restoreChoices(values)
        // Restoring always bumps the generation, even when the values are unchanged.
        secondGeneration++
    }

    fun choose(group: String, option: String) {
        checkOpen()
        // Only choices that facets reports as changing bump the generation.
        if (facets.choose(group, option)) secondGeneration++
    }

    fun clear() {
        checkOpen()
        facets.clear()
        // update may already bump the generation, but the explicit bump below makes sure a clear
        // always stales old results.
        update(FilterConditions())
        secondGeneration++
    }

    fun update(value: FilterConditions) {
        checkOpen()
        // Range bounds must be finite, non-negative and ordered when both are given.
        require(value.lowerRange == null || (value.lowerRange!!.isFinite() && value.lowerRange >= 0f))
        require(value.upperRange == null || (value.upperRange!!.isFinite() && value.upperRange >= 0f))
        require(value.lowerRange == null || value.upperRange == null || value.lowerRange <= value.upperRange)
        // Sources and designs are copied into unmodifiable insertion-ordered sets, so later edits
        // to the caller's sets cannot change the session.
        val normalized = value.copy(
            sources = Collections.unmodifiableSet(LinkedHashSet(value.sources)),
            designs = Collections.unmodifiableSet(LinkedHashSet(value.designs)),
        )
        // Equal conditions leave the generation alone, so repeated updates do not stale results.
        if (normalized == modes) return
        // Queries are recompiled only when their text changes.
        if (normalized.query != modes.query) query = Searches.compile(normalized.query, tags)
        if (normalized.additionalQuery != modes.additionalQuery) external = Searches.compile(normalized.additionalQuery, tags)
        modes = normalized
        secondGeneration++
    }

    fun replace(values: List<FilterCandidate>) {
        checkOpen()
        list = snapshot(values)
        firstGeneration++
    }

    fun filtered(): FilterResult {
        checkOpen()
        val search = facets.rangeActive()
        // The range test applies only while the range facet is active; then a candidate with no
        // range is rejected and both bounds are inclusive.
        val values = list.filter { candidate ->
            facets.accepts(candidate.scope, candidate.facets) &&
                (modes.sources.isEmpty() || candidate.source in modes.sources) &&
                (modes.designs.isEmpty() || candidate.design in modes.designs) &&
                (
                    !search ||
                        candidate.range?.let { value ->
                            (modes.lowerRange == null || value >= modes.lowerRange!!) &&
                                (modes.upperRange == null || value <= modes.upperRange!!)
                        } == true
                    ) &&
                query.matches(candidate.document) &&
                external.matches(candidate.document)
        }
        // Ids keep the candidate list order.
        return FilterResult(identity, firstGeneration, secondGeneration, values.map(FilterCandidate::id))
    }

    fun isIncomplete(): Boolean {
        checkOpen()
        return query.isIncomplete || external.isIncomplete
    }

    fun invalidateResults() {
        checkOpen()
        secondGeneration++
    }

    fun isCurrent(result: FilterResult): Boolean {
        // isCurrent skips checkOpen, so after close it returns false instead of throwing.
        check(Thread.currentThread() == thread)
        return !ended &&
            result.owner === identity &&
            result.candidateGeneration == firstGeneration &&
            result.conditionGeneration == secondGeneration
    }

    fun close() {
        check(Thread.currentThread() == thread)
        // Closing twice is a no-op; the ended flag alone makes earlier results stale.
        if (ended) return
        ended = true
        list = emptyList()
        modes = FilterConditions()
        facets.clear()
        query = Searches.compile("", tags)
        external = Searches.compile("", tags)
    }
}
