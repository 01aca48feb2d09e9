/*
 * Filters the game's production blueprint tables (ships, weapons, fighter wings) in place, using
 * reflection to reach the browser's row list and refresh method. apply first lets
 * ProductionOrderFilters rebuild the table if needed, then reads the current rows. readCandidates
 * maps each row id to its spec and, when text is present, a search document. Each row is then
 * tested against the parsed query, the selected mods and the extra filters, and rejected rows are
 * removed in one batch. candidateMods separately collects mod and design choices from the
 * browser's unfiltered known-spec list, and every public entry point turns exceptions into a
 * failure value instead of throwing.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WithSourceMod
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.search.SearchInputState
import calvavo.ui.controls.SearchControl
import kotlin.jvm.internal.Ref
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeTableAdapter
import calvavo.search.SearchDocument
import calvavo.search.SearchDocuments
import calvavo.search.SearchQueryParser
import calvavo.sources.ModSource
import calvavo.sources.SourceCatalogs

/** Applies order identity, mod, and structured search predicates to the real native table. */
internal object ProductionOrderSearch {
    /**
     * before is the row count read after any rebuild, and after is that count minus the removed
     * rows. reason is a short code, or the exception's simple class name when apply throws.
     */
    data class Result(val success: Boolean, val reason: String, val before: Int, val after: Int)
    /**
     * sources is keyed by mod id, which may be null. designs stays empty for every failure reason.
     */
    data class ModCandidates(
        val sources: Map<String, String>,
        val reason: String,
        val designs: List<SourceCatalogs.DesignSource> = emptyList(),
    )

    /**
     * document is null whenever no text query is active. extraMatches is the extra-filter verdict,
     * defaulting to true when no extra filter is active.
     */
    private data class Candidate(
        val row: Any,
        val document: SearchDocument?,
        val modId: String?,
        val extraMatches: Boolean,
    )

    /** Reads unfiltered candidate metadata through the same typed lists used by the native table. */
    fun candidateMods(browser: UIPanelAPI): ModCandidates = runCatching {
        /**
         * The browser kind is recognised only by runtime class simple name. An unknown kind
         * returns early from the runCatching block rather than throwing.
         */
        val type = when (browser.javaClass.simpleName) {
            "ShipBlueprintBrowser" -> ShipHullSpecAPI::class.java
            "WeaponBlueprintBrowser" -> WeaponSpecAPI::class.java
            "FighterBlueprintBrowser" -> FighterWingSpecAPI::class.java
            else -> return@runCatching ModCandidates(emptyMap(), "browser_unknown")
        }
        /**
         * The getter falls through to the fighter list for any other name, which is only reached
         * for FighterBlueprintBrowser because of the early return above.
         */
        val getter = when (browser.javaClass.simpleName) {
            "ShipBlueprintBrowser" -> "getKnownHulls"
            "WeaponBlueprintBrowser" -> "getKnownWeapons"
            else -> "getKnownFighters"
        }
        /**
         * Exactly one zero-argument method with this name must exist; zero or several matches give
         * candidate_list_unresolved.
         */
        val values = GameAccess.getMethodsMatching(browser, getter, 0).singleOrNull()?.invoke(browser) as? List<*>
            ?: return@runCatching ModCandidates(emptyMap(), "candidate_list_unresolved")
        /**
         * Every element must be of the expected spec type, so the later WithSourceMod casts
         * operate only on checked spec lists.
         */
        if (!values.all { type.isInstance(it) }) return@runCatching ModCandidates(emptyMap(), "candidate_list_unresolved")

        /**
         * Specs without a source mod contribute a null-to-null pair; SourceCatalogs.modChoices
         * turns the pairs into the final choice map.
         */
        val sources = values.map {
            val source = (it as WithSourceMod).sourceMod
            source?.id to source?.name
        }

        /**
         * Unlike sources, specs with no source mod are dropped here. The entries read from the
         * matching CSV catalog are appended after them.
         */
        val designs = values.mapNotNull {
            val data = it as WithSourceMod
            val source = data.sourceMod ?: return@mapNotNull null
            // Fighter wings have no manufacturer of their own, so it is taken from the wing
            // variant's hull spec. Any missing link yields an empty string.
            val designType = when (it) {
                is ShipHullSpecAPI -> it.getManufacturer()
                is WeaponSpecAPI -> it.getManufacturer()
                is FighterWingSpecAPI -> it.getVariant()?.hullSpec?.getManufacturer()
                else -> null
            }.orEmpty()
            SourceCatalogs.DesignSource(source.id, source.name, designType)
        } + SourceCatalogs.sourceCatalog(
            when (browser.javaClass.simpleName) {
                "ShipBlueprintBrowser" -> "data/hulls/ship_data.csv"
                "WeaponBlueprintBrowser" -> "data/weapons/weapon_data.csv"
                else -> "data/hulls/wing_data.csv"
            }
        ).designs
        ModCandidates(SourceCatalogs.modChoices(sources), "resolved", designs)
    }.getOrElse { ModCandidates(emptyMap(), "candidate_list_unavailable") }

    /**
     * The browser's mod candidates, read once per session (CandidateModsLoader).
     */
    fun modCandidates(browser: UIPanelAPI): ModCandidates = CandidateModsLoader(browser)()

    /**
     * Replays a stored query into the native table without a forced rebuild (SearchResultLoader).
     */
    fun sync(browser: UIPanelAPI, table: UIPanelAPI, query: String): Result = SearchResultLoader(browser, table, query)()

    /**
     * Mounts the sidebar's main search control into the search port (MountSearchControl).
     */
    fun input(
        searchPort: ProductionOrderPageView.Port,
        layout: ProductionOrderLayoutPlan,
        browse: ProductionOrderSourceView.BrowseState,
        browser: UIPanelAPI,
        search: SearchInputState,
        panel: CustomPanelAPI,
        owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
        clear: () -> Unit,
        table: UIPanelAPI,
    ): SearchControl = MountSearchControl(
        searchPort,
        Ref.ObjectRef<ProductionOrderLayoutPlan>().also { it.element = layout },
        browse,
        browser,
        search,
        panel,
        owner,
        Ref.ObjectRef<() -> Unit>().also { it.element = clear },
        table,
    )()

    /** Snapshot invalidation signal for rows; native filtering legitimately removes rows. */
    fun rowSignature(table: UIPanelAPI): List<Int>? = runCatching {
        (GameAccess.getMethodsMatching(table, "getRows", 0).single().invoke(table) as? List<*>)
            ?.map { System.identityHashCode(it) }
    }.getOrNull()

    /** Matches a document against the query parsed from the given text. */
    fun matchesDocument(document: SearchDocument, text: String): Boolean =
        SearchQueryParser.parse(text).matches(document)

    /** Looks up the spec behind a row id for the given browser type. */
    private fun specification(browser: String, id: String): WithSourceMod? {
        // Row ids are resolved through global settings rather than the table, so the lookup sees
        // only what the game has registered under that id.
        val settings = Global.getSettings()
        return when (browser) {
            "ShipBlueprintBrowser" -> settings.getHullSpec(id) as WithSourceMod?
            "WeaponBlueprintBrowser" -> settings.getWeaponSpec(id) as WithSourceMod?
            "FighterBlueprintBrowser" -> settings.getFighterWingSpec(id) as WithSourceMod?
            else -> null
        }
    }

    /** Filters the native table, removing rejected rows in one batch. */
    fun apply(browser: UIPanelAPI, table: UIPanelAPI, text: String, rebuild: Boolean): Result = runCatching {
        // The browser name is captured once and reused for spec lookup and the extra-filter
        // activity check.
        val browserName = browser.javaClass.simpleName
        if (browserName !in setOf("ShipBlueprintBrowser", "WeaponBlueprintBrowser", "FighterBlueprintBrowser")) {
            return@runCatching Result(false, "browser_unknown", 0, 0)
        }
        // The refresh method is required even if no rebuild ends up happening, so a browser
        // lacking it fails before any filtering.
        val update = GameAccess.getMethodsMatching(browser, "updateTable", 0).singleOrNull()
            ?: return@runCatching Result(false, "refresh_unavailable", 0, 0)
        val rowsMethod = GameAccess.getMethodsMatching(table, "getRows", 0).singleOrNull()
            ?: return@runCatching Result(false, "rows_unavailable", 0, 0)
        val extra = ProductionOrderExtraFilters.state(browser)
        // A true result forces the rebuild path below, just as an explicit rebuild request does.
        val hiddenAmmoConfigured = extra.weapon.applyAmmoRecoveryVisibility(RefitSettings.showWeaponAmmoRecoveryFilter)
        val changedTable = rebuild || hiddenAmmoConfigured
        // The browser's own updateTable runs only when a table change is needed and
        // ProductionOrderFilters.apply returned false. It runs before the rows are read, so
        // filtering works on the refreshed list.
        if (!ProductionOrderFilters.apply(browser, table, changedTable) && changedTable) {
            UiPerformance.measure(
                owner = browser,
                panel = "production",
                operation = UiPerformance.Operation.NATIVE_REBUILD,
            ) { update.invoke(browser) }
        }
        // Null rows are dropped, so before counts only non-null rows.
        val rows = (rowsMethod.invoke(table) as? List<*>)?.filterNotNull()
            ?: return@runCatching Result(false, "rows_unavailable", 0, 0)

        val selectedMods = ProductionOrderModFilter.get(browser)
        ProductionOrderFilters.selectedWingRole(browser)
        val extraActive = ProductionOrderExtraFilters.active(browserName, extra)
        val queryActive = text.isNotBlank()
        // With no text, no selected mods and no active extra filter, nothing is removed. Rows are
        // still remembered and before equals after.
        if (!queryActive && selectedMods.isEmpty() && !extraActive) {
            ProductionOrderFilters.rememberRows(browser, table)
            return@runCatching Result(true, "empty_query", rows.size, rows.size)
        }
        // A null candidate list carries the reason of the first row that could not be resolved,
        // and no rows are removed in that case.
        val (candidates, candidateFailure) = UiPerformance.measure(
            owner = browser,
            panel = "production",
            operation = UiPerformance.Operation.ORDER_CANDIDATE_DOCUMENTS,
            context = {
                mapOf("rows" to rows.size, "queryActive" to if (queryActive) 1 else 0, "extraActive" to if (extraActive) 1 else 0)
            },
        ) { readCandidates(browserName, rows, queryActive, extra, extraActive) }
        if (candidates == null) return@runCatching Result(false, candidateFailure ?: "spec_unavailable", rows.size, rows.size)

        // The query is parsed once for all rows instead of once per row.
        val query = if (queryActive) SearchQueryParser.parse(text) else null
        val accepted = UiPerformance.measure(
            owner = browser,
            panel = "production",
            operation = UiPerformance.Operation.FILTER_MATCH,
            context = { mapOf("rows" to candidates.size) },
        ) {
            // A row must pass all three tests. checkNotNull cannot fail here, because
            // readCandidates rejects the whole batch when a query is active and any document is
            // null.
            candidates.map { candidate ->
                candidate.extraMatches &&
                    (query == null || query.matches(checkNotNull(candidate.document))) &&
                    ProductionOrderModFilter.accepts(selectedMods, candidate.modId)
            }
        }
        // accepted is index-aligned with candidates, which keep the order of rows.
        val toRemove = candidates.filterIndexed { index, _ -> !accepted[index] }.map { it.row }
        if (toRemove.isNotEmpty()) {
            UiPerformance.measure(
                owner = browser,
                panel = "production",
                operation = UiPerformance.Operation.NATIVE_REMOVE,
                context = { mapOf("removed" to toRemove.size) },
            ) { NativeTableAdapter.removeBatch(table, toRemove) }
        }
        // For example, 40 rows with 15 rejected give Result(true, "filtered", 40, 25).
        val removed = toRemove.size
        // Rows are remembered after removal, so the stored rows reflect the filtered table.
        ProductionOrderFilters.rememberRows(browser, table)
        Result(true, "filtered", rows.size, rows.size - removed)
    }.getOrElse { Result(false, it.javaClass.simpleName, 0, 0) }

    /** Resolves each row to its spec, search document and mod id; returns a failure reason instead on the first unresolved row. */
    private fun readCandidates(
        browserName: String,
        rows: List<Any>,
        queryActive: Boolean,
        extraState: ProductionOrderExtraFilters.State,
        extraActive: Boolean,
    ): Pair<List<Candidate>?, String?> {
        val list = ArrayList<Candidate>(rows.size)
        // The extra-filter predicate is built once and applied to each spec.
        val extraFunction = if (extraActive) ProductionOrderExtraFilters.predicate(extraState) else null
        for (row in rows) {
            // A row's data must be a String id. The first row without one aborts the whole read.
            val id = GameAccess.getMethodsMatching(row, "getData", 0).singleOrNull()?.invoke(row) as? String
                ?: return null to "row_id_unavailable"
            val spec = specification(browserName, id) ?: return null to "spec_unavailable"
            // Documents are built only when a text query exists, which avoids the work when
            // filtering by mod or extra filters alone.
            val document = if (!queryActive) {
                null
            } else when (val resolved = spec) {
                is ShipHullSpecAPI -> SearchDocuments.hull(resolved)
                is WeaponSpecAPI -> SearchDocuments.weapon(resolved)
                is FighterWingSpecAPI -> SearchDocuments.wing(resolved)
                else -> null
            }
            if (queryActive && document == null) return null to "spec_unavailable"
            // A spec with no source mod passes null to ModSource.id.
            list.add(Candidate(row, document, ModSource.id(spec.sourceMod?.id), extraFunction?.invoke(spec) ?: true))
        }
        return list to null
    }
}
