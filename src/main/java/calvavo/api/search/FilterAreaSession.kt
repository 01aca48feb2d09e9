/*
 * Holds the filter state for one picker area. It wraps a FilterSession built from the request's
 * groups, candidate entries and tags, and tracks the query, additional query, source and design
 * selections beside two revision counters. A view claims the session once through claim, handing
 * over a close callback and a presentation capture; restoreState is only accepted before that
 * claim. Every mutator bumps revision so callers can detect change, and evaluate yields a
 * FilterSnapshot that isCurrent later checks against both the inner token and this owner.
 */
package calvavo.api.search

import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.search.FilterConditions
import calvavo.search.FilterSession
import calvavo.search.PickerState
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView

class FilterAreaSession internal constructor(
    internal val request: FilterRequest,
) : AutoCloseable {
    /**
     * INHERIT takes the configured production mode only under the ORDER_SHIP policy. For example,
     * INHERIT with any other policy resolves to EXCLUSIVE whatever the settings say.
     */
    internal val sourceMode: HullModSourceSelectionMode = when (request.sourceMode) {
        FilterSourceMode.EXCLUSIVE -> HullModSourceSelectionMode.EXCLUSIVE
        FilterSourceMode.COMBINED -> HullModSourceSelectionMode.COMBINED
        FilterSourceMode.INHERIT -> if (request.sourcePolicy == FilterSourcePolicy.ORDER_SHIP)
            RefitSettings.productionSourceSelectionMode
        else HullModSourceSelectionMode.EXCLUSIVE
    }
    /**
     * Drawn from the companion's shared counter, so ids rise across all sessions in the process
     * and the first is 1.
     */
    val sessionId = sequence.incrementAndGet()
    /**
     * Each group becomes an id-to-option-id set. Candidates are derived once here, and
     * replaceCandidates swaps them later.
     */
    private val filters = FilterSession(
        options = request.groups.associate { group -> group.id to group.options.map { it.id }.toSet() },
        candidates = request.entries.map { it.candidate() },
        tags = request.tags,
    )
    /**
     * Non-null while a view holds the session, which is what canMount tests.
     */
    private var mountedClose: (() -> Unit)? = null
    private var capturePresentation: (() -> FilterPresentationState?)? = null
    internal var restoredPresentation: FilterPresentationState? = null
        private set

    /**
     * The inner session asserts it is open first. The method returns true only while no view has
     * claimed this session.
     */
    internal fun canMount(): Boolean {
        filters.assertOpen()
        return mountedClose == null
    }

    /**
     * check rejects a second claim until close clears mountedClose.
     */
    internal fun claim(close: () -> Unit, capture: () -> FilterPresentationState?) {
        check(canMount())
        mountedClose = close
        capturePresentation = capture
    }

    internal val modOnly
        get() = request.sourceViews == FilterSourceViews.MOD_ONLY

    // Mod-only sessions are pinned to the mod view and keep only its offsets.
    private fun normalize(state: FilterPresentationState?) = if (!modOnly || state == null) {
        // Per-view queries are dropped. For example, offsets for MOD and DESIGN shrink to just the
        // MOD entry.
        state
    } else FilterPresentationState(
        view = FilterSourceView.MOD,
        query = state.query,
        expanded = emptyMap(),
        offsets = state.offsets.filterKeys { view -> view == FilterSourceView.MOD },
    )

    internal var entries = request.entries
        private set
    /**
     * The pool tag suggestions draw from; replaceCandidates recomputes it.
     */
    private var candidateTags: Set<String> = request.entries.flatMap { it.document.value.tags }.toSet()
    internal var revision = 0L
        private set
    /**
     * Moves only when the main query text changes, unlike revision, which moves on any change.
     */
    internal var queryRevision = 0L
        private set
    internal var query = ""
        private set
    internal var additional = ""
        private set
    internal var sources = emptySet<String>()
        private set
    internal var designs = emptySet<String>()
        private set

    /**
     * Mod-only sessions always open on the mod view. Otherwise DEFAULT opens DESIGN for ORDER_SHIP
     * and MOD for every other policy.
     */
    internal fun initializeSourceState(state: PickerState) {
        state.sourceSelectionMode = sourceMode
        state.sourceBrowse.view = if (modOnly) HullModSourceView.MOD
        else when (request.initialSourceView) {
            FilterSourceView.MOD -> HullModSourceView.MOD
            FilterSourceView.DESIGN -> HullModSourceView.DESIGN
            FilterSourceView.DEFAULT -> if (request.sourcePolicy == FilterSourcePolicy.ORDER_SHIP)
                HullModSourceView.DESIGN else HullModSourceView.MOD
        }
    }

    internal fun tagSuggestions(term: String) = request.tags.suggestions(term, candidateTags)

    internal fun tagSuggestionLabel(value: String) = request.tags.suggestionLabel(value)

    fun saveState(): FilterSavedState {
        filters.assertOpen()
        // Presentation prefers a live capture from the mounted view. It falls back to the restored
        // one when nothing is mounted or the capture yields null.
        return filters.snapshotChoices().let { choices ->
            FilterSavedState(
                query = query,
                additionalQuery = additional,
                choices = choices,
                sources = sources,
                designs = designs,
                presentation = normalize(capturePresentation?.invoke() ?: restoredPresentation),
            )
        }
    }

    fun restoreState(saved: FilterSavedState) {
        // After writing choices and conditions, invalidate drops cached results and bumps revision
        // again, even if update saw no change.
        check(canMount()) { "Restore filter state before mounting" }
        filters.restoreChoices(saved.choices)
        update(saved.query, saved.additionalQuery, saved.sources, saved.designs)
        restoredPresentation = normalize(saved.presentation)
        invalidate()
        RFDebugLog.diagnostic(
            feature = "filter_area",
            panel = "filter-area",
            lifecycle = RFDebugLog.lifecycle(this, "filter-area"),
            target = "state",
            phase = "restored",
            status = "success",
            fields = mapOf(
                "sessionId" to sessionId,
                "revision" to revision,
                "choiceCount" to saved.choices.size,
                "sourceCount" to sources.size,
                "designCount" to designs.size,
                "presentation" to (saved.presentation != null),
                "sourceMode" to sourceMode.name,
            ),
        )
    }

    fun update(query: String, additional: String, sources: Set<String>, designs: Set<String>) {
        // Mod-only sessions discard designs before either the inner filter or the stored field
        // sees them.
        val normalizedDesigns = if (modOnly) emptySet() else designs
        // The inner filter is updated even when nothing changed. The early return below only skips
        // the field writes and revision bump.
        filters.update(
            FilterConditions(
                query = query,
                additionalQuery = additional,
                sources = sources,
                designs = normalizedDesigns,
            ),
        )
        // The comparison uses the normalized designs, so designs passed to a mod-only session
        // never count as a change.
        if (this.query == query && this.additional == additional &&
            this.sources == sources && this.designs == normalizedDesigns
        ) return
        if (this.query != query) queryRevision++
        this.query = query
        this.additional = additional
        // Copies keep insertion order and detach the stored sets from later changes to the
        // caller's sets.
        this.sources = Collections.unmodifiableSet(LinkedHashSet(sources))
        this.designs = Collections.unmodifiableSet(LinkedHashSet(normalizedDesigns))
        revision++
    }

    fun selected(group: String, option: String) = filters.selected(group, option)

    fun choose(group: String, option: String) {
        // If the group lists factions, the option must be an enabled faction. Groups without
        // factions, unknown ids or duplicate ids give null here and pass the check.
        val definition = request.groups.singleOrNull { it.id == group }
        val factions = definition?.factions
        require(factions == null || factions.any { it.id == option && it.enabled })
        filters.choose(group, option)
        revision++
    }

    /**
     * A group with no choice yields null.
     */
    fun choice(group: String) = filters.snapshotChoices()[group] as String?

    fun setFaction(group: String, id: String?) {
        // single throws unless exactly one group has this id and a faction list. A null id clears
        // the group's choice.
        val definition = request.groups.single { it.id == group && it.factions != null }
        require(id == null || definition.factions!!.any { it.id == id && it.enabled })
        // An unchanged choice returns early, so revision does not move.
        if (choice(group) == id) return
        val choices = filters.snapshotChoices().toMutableMap()
        if (id == null) choices.remove(group) else choices[group] = id
        filters.restoreChoices(choices)
        revision++
    }

    fun replaceCandidates(entries: List<FilterEntry>) {
        val snapshot = Collections.unmodifiableList(ArrayList(entries))
        filters.replace(snapshot.map { it.candidate() })
        this.entries = snapshot
        candidateTags = snapshot.flatMap { it.document.value.tags }.toSet()
        revision++
    }

    fun clear() {
        filters.clear()
        // Bumped even when the query was already empty.
        queryRevision++
        query = ""
        additional = ""
        sources = emptySet()
        designs = emptySet()
        revision++
    }

    fun evaluate(): FilterSnapshot = UiPerformance.measure(
        owner = this,
        panel = "filter-area",
        operation = UiPerformance.Operation.FILTER_MATCH,
        context = { mapOf("candidates" to entries.size) },
    ) {
        FilterSnapshot.create(this, filters.filtered(), filters.isIncomplete())
    }

    /**
     * The identity check rejects a snapshot from another session even if its token would match.
     */
    fun isCurrent(result: FilterSnapshot) = filters.isCurrent(result.token) && result.owner === this

    internal fun invalidate() {
        filters.invalidateResults()
        revision++
    }

    override fun close() {
        // Stops re-entry while closing, for example if the mounted close callback calls back into
        // close. Because finally resets the flag, a later call runs the teardown again.
        if (closing) return
        closing = true
        try {
            // The view is closed before the inner session, so its callback runs while the filters
            // are still open.
            mountedClose?.invoke()
            filters.close()
            mountedClose = null
            capturePresentation = null
            restoredPresentation = null
            entries = emptyList()
            candidateTags = emptySet()
            query = ""
            additional = ""
            sources = emptySet()
            designs = emptySet()
            UiPerformance.flush(this, "filter-area")
        } finally {
            closing = false
        }
    }

    private var closing = false

    private companion object {
        val sequence = AtomicLong()
    }
}
