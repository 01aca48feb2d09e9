/*
 * Filters the production-order blueprint browsers by predicting which candidate specs match the
 * selected tags and comparing that prediction with the rows the browser's own table shows. apply
 * reads the tag panel's selection and the tag text held in the browser's fields, then calls the
 * native tagsChanged rebuild unless a recorded materialization or the current rows already prove
 * the result. It then compares native row ids with the predicted ids as multisets. Per-browser
 * state lives in three weak maps: the last applied selection and row signature, the last
 * diagnostic key, and a one-shot materialization record. Wing-role extras live in
 * ProductionOrderExtraFilters state and are dropped when the native wing-type tags drift.
 */
package calvavo.features.production

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WingRole
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeTableAdapter
import calvavo.geometry.LayoutRect
import calvavo.search.SearchInputState
import calvavo.ui.input.DeferredUiActions

object ProductionOrderFilters {
    /**
     * Holds the selection last applied to a browser and the row signature seen afterwards; rows is
     * mutable so rememberRows can refresh it without reapplying filters.
     */
    private data class Applied(val selection: Selection, var rows: List<Int>?)

    /**
     * Weak keys let entries disappear once a browser panel is no longer referenced elsewhere.
     */
    private val applied = WeakHashMap<UIPanelAPI, Applied>()
    private val reports = WeakHashMap<UIPanelAPI, String>()
    private val materialized = WeakHashMap<UIPanelAPI, NativeMaterialization>()

    fun forgetMaterialization(browser: UIPanelAPI) { materialized.remove(browser) }

    /**
     * Any earlier record is removed first, so if the table or selection can't be read, no stale
     * record survives; runCatching swallows those failures.
     */
    fun rememberMaterialization(browser: UIPanelAPI, tags: TagDisplayAPI) {
        materialized.remove(browser)
        runCatching {
            val table = ProductionOrderSourceTags.table(browser) ?: return@runCatching
            val selection = ProductionOrderSourceTags.selected(tags) ?: return@runCatching
            materialized[browser] = NativeMaterialization(selection.toSet(), table, nativeRows(table))
        }
    }

    fun selectedWingCrew(browser: UIPanelAPI): Boolean? =
        ProductionOrderExtraFilters.state(browser).wingCrewed

    /**
     * Returns null without touching the tag panel when no role is chosen. If the panel, its
     * snapshot or a unique TYPE group is missing, nativeTypes stays null and synchronizeWingRole
     * clears the role.
     */
    fun selectedWingRole(browser: UIPanelAPI): WingRole? {
        val state = ProductionOrderExtraFilters.state(browser)
        if (state.wingRole == null) return null
        val tags = ProductionOrderSourceTags.findPanel(browser) as? TagDisplayAPI
        val snapshot = tags?.let { ProductionOrderSourceTags.snapshot(browser, it) }
        val nativeGroup = snapshot?.groups?.singleOrNull { it.role == ProductionOrderSourceTags.Role.TYPE }
        val nativeTypes = snapshot
            ?.takeIf { nativeGroup != null }
            ?.let { current -> current.selected.intersect(nativeGroup!!.entries.map { it.id }.toSet()) }
        return synchronizeWingRole(state, nativeTypes)
    }

    internal fun synchronizeWingRole(
        selection: ProductionOrderExtraFilters.State,
        nativeTypes: Set<String>?
    ): WingRole? {
        // Example: the role was chosen while nativeWingTypes was {a, b}, and the user then
        // deselects b, so nativeTypes is {a}. The sets differ, both fields are cleared and null is
        // returned.
        if (nativeTypes == null || nativeTypes != selection.nativeWingTypes) {
            // The chosen role no longer matches the native wing-type tags it was chosen under.
            selection.wingRole = null
            selection.nativeWingTypes = emptySet()
        }
        return selection.wingRole
    }

    /**
     * The extra choice is recorded only when prepare returns null (no native step) or a successful
     * commit, so a failed native tag change leaves the extra state untouched.
     */
    internal fun selectExtra(
        state: ProductionOrderExtraFilters.State,
        group: ProductionOrderSourceTags.Group,
        entryId: String,
        prepare: () -> ProductionOrderSourceTags.Commit?
    ): ProductionOrderSourceTags.Commit? {
        val commit = prepare()
        if (commit == null || commit.success) ProductionOrderExtraFilters.select(state, group, entryId)
        return commit
    }

    /**
     * Only "wing-roles" needs native preparation: it selects the first entry of the single TYPE
     * group. Only on success are that group's ids stored as nativeWingTypes, the set
     * synchronizeWingRole later compares against.
     */
    fun prepareExtra(browser: UIPanelAPI, tags: TagDisplayAPI, id: String): ProductionOrderSourceTags.Commit? {
        if (id != "wing-roles") return null
        val snapshot = ProductionOrderSourceTags.snapshot(browser, tags)
        val group = snapshot.groups.singleOrNull { it.role == ProductionOrderSourceTags.Role.TYPE }
        val all = group?.entries?.firstOrNull()
        // With no unique TYPE group, or one without entries, it returns an unsuccessful commit
        // that carries the current selection unchanged.
        if (group == null || all == null) return ProductionOrderSourceTags.Commit(
            false,
            false,
            "native_type_unavailable",
            snapshot.selected,
            snapshot.selected,
            true
        )
        val commit = ProductionOrderSourceTags.select(browser, tags, group, all)
        if (commit.success) ProductionOrderExtraFilters.state(browser).nativeWingTypes = group.entries.map { it.id }.toSet()
        return commit
    }

    /**
     * For the fighter browser the native TYPE group is hidden; the extra groups for the browser
     * class are always appended after the native ones.
     */
    fun displayGroups(browser: UIPanelAPI, groups: List<ProductionOrderSourceTags.Group>): List<ProductionOrderSourceTags.Group> =
        groups
            .filterNot { browser.javaClass.simpleName == "FighterBlueprintBrowser" && it.role == ProductionOrderSourceTags.Role.TYPE }
            .plus(ProductionOrderExtraFilters.groups(browser.javaClass.simpleName))

    /**
     * Every entry of types must be selected, while anyTypes passes if at least one entry is; a
     * null size or design skips that check.
     */
    data class Facets(
        val id: String,
        val size: String?,
        val types: Set<String>,
        val anyTypes: Set<String> = emptySet(),
        val design: String?
    )

    data class Selection(
        val tags: Set<String>,
        val tokens: Map<String, String>
    )

    /**
     * Example: a cruiser carrier with design D matches only when tags contain the texts for
     * CRUISERS and CARRIERS, and D itself. Design is compared with tags directly, not through
     * tokens.
     */
    fun matches(item: Facets, state: Selection): Boolean {
        if (item.size != null && !state.matches(item.size)) return false
        if (item.types.any { !state.matches(it) }) return false
        if (item.anyTypes.isNotEmpty() && item.anyTypes.none { state.matches(it) }) return false
        return item.design == null || item.design in state.tags
    }

    fun ship(
        id: String,
        size: ShipAPI.HullSize,
        phase: Boolean,
        phaseHint: Boolean,
        civilian: Boolean,
        carrier: Boolean,
        design: String?
    ): Facets {
        // Either the phase flag or the PHASE hint makes a hull count as phase.
        val phaseShip = phase || phaseHint
        // A phase civilian hull gets neither tag in types but both in anyTypes, so selecting
        // either PHASE_SHIPS or CIVILIAN shows it.
        val mixedHull = phaseShip && civilian
        val types = buildSet {
            if (phaseShip && !mixedHull) add("PHASE_SHIPS")
            if (civilian && !mixedHull) add("CIVILIAN")
            if (carrier) add("CARRIERS")
            // COMBAT_SHIPS applies only when none of the other three roles does.
            if (!phaseShip && !civilian && !carrier) add("COMBAT_SHIPS")
        }
        // Other hull sizes get no size tag and so pass any size filter.
        val sizeTag = when (size) {
            ShipAPI.HullSize.FRIGATE -> "FRIGATES"
            ShipAPI.HullSize.DESTROYER -> "DESTROYERS"
            ShipAPI.HullSize.CRUISER -> "CRUISERS"
            ShipAPI.HullSize.CAPITAL_SHIP -> "CAPITALS"
            else -> null
        }
        return Facets(id, sizeTag, types, if (mixedHull) setOf("PHASE_SHIPS", "CIVILIAN") else emptySet(), design)
    }

    fun weapon(
        id: String,
        size: WeaponAPI.WeaponSize,
        type: WeaponAPI.WeaponType,
        design: String?
    ): Facets {
        // Any other weapon type yields an empty set and passes every type filter.
        val types = when (type) {
            WeaponAPI.WeaponType.BALLISTIC -> setOf("BALLISTIC")
            WeaponAPI.WeaponType.ENERGY -> setOf("ENERGY")
            WeaponAPI.WeaponType.MISSILE -> setOf("MISSILE")
            else -> emptySet()
        }
        // The enum name is the size token itself, for example SMALL.
        return Facets(id, size.name, types, design = design)
    }

    /**
     * Wings have no size facet, and every role outside the three named ones maps to OTHER.
     */
    fun wing(id: String, role: WingRole, design: String?) =
        Facets(
            id,
            null,
            setOf(
                when (role) {
                    WingRole.FIGHTER -> "FIGHTER"
                    WingRole.BOMBER -> "BOMBER"
                    WingRole.INTERCEPTOR -> "INTERCEPTOR"
                    else -> "OTHER"
                }
            ),
            design = design
        )

    /**
     * Returns null for other spec kinds, which apply treats as an error. A wing's design comes
     * from the manufacturer of its variant's hull spec.
     */
    internal fun facets(spec: Any): Facets? = when (spec) {
        is ShipHullSpecAPI -> ship(
            spec.hullId,
            spec.hullSize,
            spec.isPhase,
            spec.hints.contains(ShipHullSpecAPI.ShipTypeHints.PHASE),
            spec.isCivilianNonCarrier,
            spec.isCarrier,
            spec.manufacturer
        )
        is WeaponSpecAPI -> weapon(spec.weaponId, spec.size, spec.type, spec.manufacturer)
        is FighterWingSpecAPI -> wing(spec.id, spec.role, spec.variant.hullSpec.manufacturer)
        else -> null
    }

    /**
     * True only when the filter name has a token and that token's text is among the selected tags.
     */
    private fun Selection.matches(token: String) = tokens[token]?.let(tags::contains) == true

    // Maps each filter name to the tag text the browser holds in the field of that name.
    private fun tokens(browser: UIPanelAPI): Map<String, String>? = runCatching {
        // Browsers outside these three classes yield null, which makes apply return false.
        val names = when (browser.javaClass.simpleName) {
            "FighterBlueprintBrowser" -> listOf("FIGHTER", "BOMBER", "INTERCEPTOR", "OTHER")
            "WeaponBlueprintBrowser" -> listOf("SMALL", "MEDIUM", "LARGE", "BALLISTIC", "ENERGY", "MISSILE")
            "ShipBlueprintBrowser" -> listOf(
                "FRIGATES",
                "DESTROYERS",
                "CRUISERS",
                "CAPITALS",
                "COMBAT_SHIPS",
                "PHASE_SHIPS",
                "CARRIERS",
                "CIVILIAN"
            )
            else -> return@runCatching null
        }
        // A missing, ambiguous or blank field throws, and runCatching turns that into null for the
        // whole map.
        names.associateWith { name ->
            (GameAccess.getFieldsMatching(browser, name).singleOrNull()?.get(browser) as? String)
                ?.takeIf { it.isNotBlank() }
                ?: error("tag_token_unresolved:$name")
        }
    }.getOrNull()

    /**
     * Reads rows through the single zero-argument getRows. It throws when the result isn't a list
     * or holds a null, so callers fail rather than compare partial data.
     */
    private fun nativeRows(table: UIPanelAPI): List<Any> {
        val rows = GameAccess.getMethodsMatching(table, "getRows", 0)
            .single()
            .invoke(table) as? List<*> ?: error("rows_unavailable")
        return rows.map { it ?: error("null_row") }
    }

    /**
     * Pairs each row with its getData string, the id used in every comparison.
     */
    private fun rowIds(table: UIPanelAPI) = nativeRows(table).map { row ->
        row to (GameAccess.getMethodsMatching(row, "getData", 0).singleOrNull()?.invoke(row) as? String
            ?: error("row_id_unavailable"))
    }

    /**
     * Returns true when the browser ends up showing the selection, whether verified or restored,
     * and false when it couldn't proceed.
     */
    fun apply(browser: UIPanelAPI, table: UIPanelAPI, force: Boolean): Boolean {
        // Take the recorded materialization before any step that can fail.
        val consumedMaterialization = materialized.remove(browser)
        val hosted = ProductionOrderSourceTags.findPanel(browser) as? TagDisplayAPI ?: return false
        val before = ProductionOrderSourceTags.snapshot(browser, hosted)
        // Without a tag panel or native groups, it returns before the table is touched.
        if (!before.nativeGroups) return false
        val tags = before.selected.toSet()
        val tokens = tokens(browser) ?: return false
        val selection = Selection(tags, tokens)
        val cached = applied[browser]
        // Unless forced, all work is skipped when both the selection and the row signature equal
        // the recorded ones.
        if (
            !force &&
            cached != null &&
            cached.selection == selection &&
            cached.rows == ProductionOrderSearch.rowSignature(table)
        ) return true
        // Finds the one-argument tagsChanged overload whose parameter is the named class. If none
        // exists, it returns false before any change.
        val changed = UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_NATIVE_DISPATCH) {
            GameAccess.getMethodsMatching(browser, "tagsChanged", 1).singleOrNull {
                it.types.single().name == "com.fs.starfarer.campaign.command.M"
            }
        } ?: return false
        // Every browser other than the ship and weapon ones reads its fighters.
        val candidateMethod = when (browser.javaClass.simpleName) {
            "ShipBlueprintBrowser" -> "getKnownHulls"
            "WeaponBlueprintBrowser" -> "getKnownWeapons"
            else -> "getKnownFighters"
        }
        return runCatching {
            val nativeDecision = UiPerformance.measure(browser, "production", UiPerformance.Operation.CANDIDATE_READ) {
                GameAccess.getMethodsMatching(browser, candidateMethod, 0).singleOrNull()?.invoke(browser) as? List<*>
            } ?: error("candidates_unavailable")
            val independent = UiPerformance.measure(
                browser,
                "production",
                UiPerformance.Operation.ORDER_FACET_BUILD,
                { mapOf("candidates" to nativeDecision.size) }
            ) {
                // A null or unrecognized candidate aborts into the recovery branch below.
                nativeDecision.map { facets(it ?: error("null_spec")) ?: error("unknown_spec") }
            }
            // Candidate ids must be unique; duplicates also abort into recovery.
            if (independent.map(Facets::id).distinct().size != independent.size) error("duplicate_candidate_id")
            val predicted = UiPerformance.measure(
                browser,
                "production",
                UiPerformance.Operation.ORDER_TAG_MATCH,
                { mapOf("candidates" to independent.size) }
            ) { independent.filter { matches(it, selection) }.map(Facets::id) }
            // The record taken at entry proves the rows only if it is unused, has the same tags,
            // the same table object and the identical row objects in order.
            val materializationVerified =
                consumedMaterialization?.consume(selection.tags, table, nativeRows(table)) == true
            // Failing that, on a browser's first apply the current rows are trusted when the panel
            // selection equals the selection and the row ids already equal the prediction.
            val initialRebuildVerified = !materializationVerified && cached == null &&
                reusableInitialRows(
                    ProductionOrderSourceTags.selected(hosted) == selection.tags,
                    rowIds(table).map { it.second },
                    predicted
                )
            val reused = materializationVerified || initialRebuildVerified
            // Only when neither proof holds does the native rebuild run.
            if (!reused) UiPerformance.measureRows(
                browser,
                "production",
                UiPerformance.Operation.NATIVE_REBUILD,
                { checkNotNull(NativeTableAdapter.rowCount(table)) }
            ) {
                changed.invoke(browser, hosted)
            }
            val nativeRows = rowIds(table).map { it.second }
            // A panel selection that no longer equals the one read at entry sends control to
            // recovery.
            if (ProductionOrderSourceTags.selected(hosted) != selection.tags) error("mirror_restore_failed")
            val equivalent = UiPerformance.measure(
                browser,
                "production",
                UiPerformance.Operation.NATIVE_COMPARE,
                { mapOf("nativeRows" to nativeRows.size, "predictedRows" to predicted.size) }
            ) { equivalentIds(nativeRows, predicted) }
            if (RefitSettings.dumpUiDiagnostics) {
                // This key makes the same outcome log only once per browser until something
                // changes.
                val key = "$selection:$nativeRows:$predicted:$reused"
                if (reports.put(browser, key) != key) {
                    RFDebugLog.diagnostic(
                        "production_order_ui",
                        "production",
                        RFDebugLog.lifecycle(browser, "production-ui"),
                        "sidebar",
                        "filter_compare",
                        if (equivalent) "success" else "failure",
                        if (equivalent) "native_result_equal" else "native_result_mismatch",
                        mapOf(
                            "browser" to browser.javaClass.simpleName,
                            "nativeCount" to nativeRows.size,
                            "independentCount" to predicted.size,
                            "candidateCount" to independent.size,
                            "missing" to (nativeRows.toSet() - predicted.toSet()).take(20),
                            "extra" to (predicted.toSet() - nativeRows.toSet()).take(20),
                            "selected" to selection.tags.sorted(),
                            "comparisonBeforeSearch" to true,
                            "materialization" to when {
                                materializationVerified -> "committed_selected_rows"
                                initialRebuildVerified -> "initial_verified_rows"
                                else -> "native_selected_rows"
                            },
                            "validationRebuilds" to if (reused) 0 else 1,
                            "allTagsRebuilds" to 0,
                            "fallback" to !equivalent
                        )
                    )
                }
            }
            // A mismatch between native and predicted rows is still recorded as applied;
            // equivalence only changes the log.
            applied[browser] = Applied(selection, ProductionOrderSearch.rowSignature(table))
            true
        }.getOrElse { failure ->
            val restored = if (
                runCatching {
                    // Recovery reselects exactly the original tags if they drifted, runs one
                    // native rebuild, and counts as restored only if the selection holds
                    // afterwards. Any exception counts as not restored.
                    if (ProductionOrderSourceTags.selected(hosted) != selection.tags) {
                        hosted.uncheck(*hosted.allTags.toTypedArray())
                        hosted.check(selection.tags)
                    }
                    changed.invoke(browser, hosted)
                    ProductionOrderSourceTags.selected(hosted) == selection.tags
                }.getOrDefault(false)
            ) {
                applied[browser] = Applied(selection, ProductionOrderSearch.rowSignature(table))
                true
            } else {
                // Dropping the cache forces full work on the next apply.
                applied.remove(browser)
                false
            }
            // Failures are deduplicated per browser the same way, with the message and outcome in
            // the key.
            val key = "failure:$selection:${failure.message}:$restored"
            if (reports.put(browser, key) != key) {
                RFDebugLog.diagnostic(
                    "production_order_ui",
                    "production",
                    RFDebugLog.lifecycle(browser, "production-ui"),
                    "sidebar",
                    "filter_compare",
                    "failure",
                    failure.message ?: failure.javaClass.simpleName,
                    mapOf(
                        "browser" to browser.javaClass.simpleName,
                        "fallback" to true,
                        "restored" to restored
                    )
                )
            }
            restored
        }
    }

    // Compares both lists as multisets of ids.
    internal fun equivalentIds(reference: List<String>, predicted: List<String>): Boolean {
        // Example: [a, a, b] against [a, b, a] is true. For [a, a, b] against [a, b, b], the first
        // b empties b's count and the second b returns false.
        if (reference.size != predicted.size) return false
        val counts = HashMap<String, Int>()
        reference.forEach { id -> counts[id] = (counts[id] ?: 0) + 1 }
        predicted.forEach { id ->
            val count = counts[id] ?: return false
            if (count == 1) counts.remove(id) else counts[id] = count - 1
        }
        return counts.isEmpty()
    }

    /**
     * Reuse needs both the panel selection match and equal row ids.
     */
    internal fun reusableInitialRows(mirrorMatches: Boolean, reference: List<String>, predicted: List<String>): Boolean =
        mirrorMatches && equivalentIds(reference, predicted)

    /**
     * The table and rows are held weakly, so a record does not keep UI objects alive; a collected
     * object reads as null and fails the identity check.
     */
    class NativeMaterialization(
        val selected: Set<String>,
        table: Any,
        rows: List<Any>
    ) {
        private val table = WeakReference(table)
        private val rows = rows.map(::WeakReference)
        private var consumed = false

        fun consume(selected: Set<String>, table: Any, rows: List<Any>): Boolean {
            // A record can be consumed only once.
            val firstUse = !consumed
            // The flag is set even when the comparison fails, so a mismatched record can't be
            // retried.
            consumed = true
            return firstUse &&
                this.selected == selected &&
                this.table.get() === table &&
                this.rows.size == rows.size &&
                this.rows.indices.all { index -> this.rows[index].get() === rows[index] }
        }
    }

    /**
     * Refreshes the signature after the table changes without an apply, and only if a cache entry
     * exists. It drops any pending materialization, whose recorded rows may be gone.
     */
    fun rememberRows(browser: UIPanelAPI, table: UIPanelAPI) {
        materialized.remove(browser)
        applied[browser]?.rows = ProductionOrderSearch.rowSignature(table)
    }

    /**
     * Resets every browser's state, extra-filter state included.
     */
    fun clear() {
        applied.clear()
        reports.clear()
        materialized.clear()
        ProductionOrderExtraFilters.clear()
    }

    /**
     * Clears the tag selection, both queries, the mod filter and the extra filters, then rebuilds
     * the sidebar; runs as a guarded command of the mounted surface (ProductionOrderUIAttachSubmit).
     */
    internal fun clearPanelFilters(
        browser: UIPanelAPI,
        tags: TagDisplayAPI,
        search: SearchInputState,
        browse: ProductionOrderSourceView.BrowseState,
        table: UIPanelAPI,
        place: LayoutRect,
        actions: DeferredUiActions,
        panel: CustomPanelAPI,
        surface: ProductionOrderSidebarHost,
    ) = ProductionOrderUIAttachSubmit(browser, tags, search, browse, table, place, actions, panel, surface)()

    /**
     * Re-applies the native tags and the stored query to the table and records the new row
     * signature on the mounted sidebar.
     */
    fun sync(browser: UIPanelAPI, table: UIPanelAPI, tags: TagDisplayAPI): Boolean {
        val result = ProductionOrderSearch.apply(browser, table, ProductionOrderUI.session(browser).query, true)
        rememberMaterialization(browser, tags)
        ProductionOrderUI.mounted(browser)?.rows = ProductionOrderSearch.rowSignature(table)
        return result.success
    }

    /**
     * As the three-argument sync, then rebuilds the sidebar for the place it occupies.
     */
    fun sync(browser: UIPanelAPI, table: UIPanelAPI, tags: TagDisplayAPI, place: LayoutRect) {
        sync(browser, table, tags)
        ProductionOrderUI.rebuild(browser, table, tags, place)
    }
}
