/*
 * Reads the tag filter groups of the production blueprint browsers by reflection and writes
 * selection changes back to them. browsers, table and scanTagPanel locate the native panels,
 * snapshot turns the tag display into validated Group lists, and it falls back to one flat group
 * whenever roles, headings or tag coverage disagree. select and resetFilters take a fresh
 * snapshot, compute the expected selection and hand it to commitSelection, which applies it, fires
 * the browser's tagsChanged callback, checks the result and tries to roll back on failure.
 * PresentationLease separately records every component below a panel so it can be hidden and later
 * restored.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiVisibility
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.getChildrenCopy
import calvavo.localization.I18n
import calvavo.search.FilterSelection
import calvavo.sources.SourceCatalogs
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref

object ProductionOrderSourceTags {
    private const val PREFIX = "com.fs.starfarer.campaign.command."
    /**
     * Holds fully qualified names, so matching is by exact runtime class and subclasses are not
     * recognised.
     */
    private val browserClasses = setOf(
        "ShipBlueprintBrowser",
        "WeaponBlueprintBrowser",
        "FighterBlueprintBrowser",
    ).mapTo(mutableSetOf()) { PREFIX + it }

    enum class Role { DESIGN, SIZE, TYPE, OTHER }

    /**
     * Native groups get the id "native:<index>" and keep their leading entry whose id equals the
     * heading; the fallback group has the id "fallback" and the default OTHER role.
     */
    data class Group(
        val id: String,
        val label: String,
        val entries: List<SourceCatalogs.Entry>,
        val role: Role = Role.OTHER,
        val visibility: UiVisibility = UiVisibility.VISIBLE,
    )

    /**
     * nativeGroups is true only when the native read succeeded, the selection was readable and the
     * group ids covered exactly the display's tag set.
     */
    data class Snapshot(
        val groups: List<Group>,
        val totalTags: Int,
        val nativeGroups: Boolean,
        val selected: Set<String> = emptySet(),
        val failureReason: String? = null,
    )

    /**
     * rollback is also true on the two success paths; on failure it reports whether the earlier
     * selection was read back after restoring.
     */
    data class Commit(
        val success: Boolean,
        val changed: Boolean,
        val reason: String,
        val before: Set<String>,
        val after: Set<String>,
        val rollback: Boolean,
    )

    /**
     * Only direct children are checked, not deeper descendants.
     */
    fun browsers(owner: UIPanelAPI): List<UIPanelAPI> =
        getChildrenCopy(owner).filterIsInstance<UIPanelAPI>()
            .filter { it.javaClass.name in browserClasses }

    /**
     * Returns null both when no table child exists and when more than one does.
     */
    fun table(browser: UIPanelAPI): UIPanelAPI? =
        getChildrenCopy(browser).filterIsInstance<UIPanelAPI>()
            .singleOrNull { it.javaClass.name == "com.fs.starfarer.campaign.ui.UITable" }

    fun findPanel(browser: UIPanelAPI): UIPanelAPI? =
        scanTagPanel(browser).panel

    /**
     * Result of the bounded search for the native tag panel; [panel] is only
     * set when the search covered the whole tree.
     */
    internal data class TagPanelScan(
        val panel: UIPanelAPI?,
        val visited: Int,
        val complete: Boolean,
    )

    /**
     * Breadth-first search from the browser that skips custom panels and tables and does not
     * descend into matches. It stops after 256 distinct panels, and a panel at depth 4 that still
     * has panel children marks the scan as overflowed. The className parameter replaces the
     * runtime class lookup.
     */
    internal fun scanTagPanel(
        browser: UIPanelAPI,
        className: (UIPanelAPI) -> String = { it.javaClass.name },
    ): TagPanelScan {
        val queue = ArrayDeque<Pair<UIPanelAPI, Int>>().apply { add(browser to 0) }
        val seen = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        val found = mutableListOf<UIPanelAPI>()
        var overflowed = false
        // Skipped panels also count toward the 256 limit, because they are added to seen before
        // the skip test.
        while (queue.isNotEmpty() && seen.size < 256) {
            val (node, depth) = queue.removeFirst()
            // seen compares by identity, so a panel reachable twice is processed once.
            if (!seen.add(node) ||
                node is CustomPanelAPI ||
                className(node) == "com.fs.starfarer.campaign.ui.UITable"
            ) {
                continue
            }
            if (className(node) == "com.fs.starfarer.campaign.command.M") {
                found += node
                continue
            }
            val children = getChildrenCopy(node).filterIsInstance<UIPanelAPI>()
            if (depth < 4) {
                for (child in children) {
                    queue.add(child to depth + 1)
                }
            } else if (children.isNotEmpty()) {
                overflowed = true
            }
        }
        // The scan is complete only if the queue drained and nothing overflowed. Two matches, or a
        // scan cut off at 256 panels, both leave panel null.
        val complete = queue.isEmpty() && !overflowed
        return TagPanelScan(found.singleOrNull().takeIf { complete }, seen.size, complete)
    }

    /**
     * Roles are assigned by position from the browser's simple class name and group count. For
     * example, a weapon browser with 3 groups gives DESIGN, SIZE, TYPE and with 2 groups gives
     * SIZE, TYPE. Any other count gives null, which makes snapshot fall back.
     */
    fun rolesFor(browser: String, count: Int): List<Role>? = when (browser) {
        "ShipBlueprintBrowser", "WeaponBlueprintBrowser" -> when (count) {
            2 -> listOf(Role.SIZE, Role.TYPE)
            3 -> listOf(Role.DESIGN, Role.SIZE, Role.TYPE)
            else -> null
        }
        "FighterBlueprintBrowser" -> when (count) {
            1 -> listOf(Role.TYPE)
            2 -> listOf(Role.DESIGN, Role.TYPE)
            else -> null
        }
        else -> null
    }

    /**
     * Rejects a group that is empty, repeats an id, or names a tag outside all. For example,
     * entries a, a give one distinct id against two entries and return null.
     */
    fun validatedGroup(
        all: Set<String>,
        entries: List<SourceCatalogs.Entry>,
    ): List<SourceCatalogs.Entry>? {
        if (entries.isEmpty()) return null
        val ids = entries.mapTo(HashSet(), SourceCatalogs.Entry::id)
        if (ids.size != entries.size || !ids.all(all::contains)) return null
        return entries
    }

    /**
     * A blank or null text falls back to the id, and a blank id falls back to the localized
     * unknown-design label.
     */
    internal fun displayLabel(id: String, text: String?): String =
        text?.takeIf(String::isNotBlank)
            ?: id.ifBlank { I18n.text("production.unknownDesign") }

    fun snapshot(browser: UIPanelAPI, tags: TagDisplayAPI): Snapshot {
        // A null tag list or null elements yield an empty or smaller set rather than an error.
        val all = tags.allTags?.filterNotNull()?.toSet().orEmpty()
        val selected = selected(tags)
        // Plain null returns inside this block give a generic failure reason, while thrown errors
        // carry a specific message. Those errors include single() finding zero or several matching
        // members.
        val nativeResult = runCatching {
            if (tags.javaClass.name != "com.fs.starfarer.campaign.command.M") return@runCatching null
            val groups = GameAccess.getMethodsMatching(tags, "getGroups", 0)
                .single().invoke(tags) as? List<*> ?: return@runCatching null
            if (groups.isEmpty() || groups.any { it == null }) return@runCatching null
            val roles = rolesFor(browser.javaClass.simpleName, groups.size) ?: return@runCatching null
            groups.mapIndexed { index, value ->
                val group = value ?: return@runCatching null
                val label = (GameAccess.getFieldsMatching(group, "allText").single()
                    .get(group) as? String)
                    ?.takeIf(String::isNotBlank)
                    ?: if (index == groups.lastIndex) {
                        I18n.text("production.designSources")
                    } else {
                        I18n.text("production.groupFallback", "index" to (index + 1).toString())
                    }
                // Each role names the browser field holding the heading that the group must carry.
                // An OTHER role abandons the native read.
                val labelField = when (roles[index]) {
                    Role.DESIGN -> "ALL_TECHS"
                    Role.SIZE -> "ALL_SIZES"
                    Role.TYPE -> "ALL_TYPES"
                    Role.OTHER -> return@runCatching null
                }
                val expectedLabel = GameAccess.getFieldsMatching(browser, labelField).singleOrNull()
                    ?.get(browser) as? String ?: return@runCatching null
                // Errors here rather than returning null, so the index of the mismatching group
                // reaches failureReason.
                if (label != expectedLabel) error("group_heading_mismatch:$index")
                val data = GameAccess.getFieldsMatching(group, "data").single()
                    .get(group) as? List<*> ?: return@runCatching null
                // Tags whose id field is not a String are dropped instead of failing the group.
                val entries = data.filterNotNull().mapNotNull { tag ->
                    val id = GameAccess.getFieldsMatching(tag, "oO0000").single()
                        .get(tag) as? String ?: return@mapNotNull null
                    SourceCatalogs.Entry(
                        id,
                        displayLabel(id, GameAccess.getFieldsMatching(tag, "new").single()
                            .get(tag) as? String),
                    )
                }
                val validated = validatedGroup(all, entries) ?: error("group_ids_invalid:$index")
                // The first entry must be the group's own all entry, whose id equals the heading
                // text.
                if (validated.first().id != label) error("group_all_id_mismatch:$index")
                Group("native:$index", label, validated, roles[index])
            }
        }
        val nativeGroups = nativeResult.getOrNull()
        val nativeIds = nativeGroups?.flatMapTo(mutableSetOf()) { group ->
            group.entries.map(SourceCatalogs.Entry::id)
        }
        // Native groups are used only if the selection is readable and the union of group ids is
        // exactly the display's full tag set.
        if (nativeGroups != null && selected != null && nativeIds == all) {
            return Snapshot(nativeGroups, all.size, true, selected)
        }

        // The fallback lists every tag sorted by id in one group, marks nativeGroups false and
        // leaves selected empty.
        return Snapshot(
            listOf(
                Group(
                    "fallback",
                    I18n.text("production.nativeTags"),
                    all.sorted().map {
                        SourceCatalogs.Entry(it, displayLabel(it, null))
                    },
                ),
            ),
            all.size,
            false,
            failureReason = nativeResult.exceptionOrNull()?.message ?: when {
                nativeGroups == null -> "group_fields_or_roles_unreadable"
                selected == null -> "selection_unreadable"
                else -> "group_tag_coverage_mismatch"
            },
        )
    }

    /**
     * Returns null if the getter is missing or ambiguous, or if its result is not a Set. toSet
     * returns a separate copy of the result.
     */
    fun selected(tags: TagDisplayAPI): Set<String>? = runCatching {
        @Suppress("UNCHECKED_CAST")
        (GameAccess.getMethodsMatching(tags, "getSelected", 0).single()
            .invoke(tags) as Set<String>).toSet()
    }.getOrNull()

    /**
     * Clicking the first entry selects the whole group. DESIGN and OTHER clicks select only the
     * clicked id. SIZE and TYPE groups pass per-entry flags and the clicked position, counted from
     * one, to FilterSelection. When every group id was already selected, all flags start false.
     * The group's ids are then replaced in before, so other groups stay untouched.
     */
    fun desiredSelection(
        before: Set<String>,
        group: Group,
        entry: SourceCatalogs.Entry,
    ): Set<String> {
        val ids = group.entries.mapTo(mutableSetOf(), SourceCatalogs.Entry::id)
        val target = if (entry == group.entries.first()) ids else when (group.role) {
            Role.SIZE, Role.TYPE -> fixedEntries(group).let { fixed ->
                val implicitAll = before.containsAll(ids)
                val selected = FilterSelection.optionalSingleSelection(
                    fixed.map { !implicitAll && it.id in before },
                    fixed.indexOf(entry) + 1,
                )
                when {
                    // If every flag comes back true the whole group is selected. The exception is
                    // a single fixed entry under an implicit all, which selects just that entry.
                    selected.all { it } ->
                        if (fixed.size == 1 && implicitAll) setOf(entry.id) else ids
                    else -> fixed.filterIndexed { index, _ -> selected[index] }
                        .mapTo(mutableSetOf()) { it.id }
                }
            }
            Role.DESIGN, Role.OTHER -> setOf(entry.id)
        }
        // Example: before {x}, group ids {A, s, m}, DESIGN click on s gives {x} minus {A, s, m}
        // plus {s} = {x, s}.
        return before - ids + target
    }

    /**
     * Extra groups have no leading all entry, so all their entries are fixed.
     */
    fun fixedEntries(group: Group): List<SourceCatalogs.Entry> =
        if (ProductionOrderExtraFilters.isExtra(group.id)) group.entries else group.entries.drop(1)

    fun fixedSelected(
        selected: Set<String>,
        group: Group,
        entry: SourceCatalogs.Entry,
    ): Boolean {
        return FilterSelection.implicitOptionSelected(
            fixedEntries(group).map { it.id in selected },
            fixedEntries(group).indexOf(entry),
        )
    }

    fun heading(group: Group): String = when {
        // The wing-crew group and extra groups always keep their own label, even if their role is
        // SIZE or TYPE.
        group.id == "wing-crew" || ProductionOrderExtraFilters.isExtra(group.id) -> group.label
        group.role == Role.SIZE -> I18n.text("production.size")
        group.role == Role.TYPE -> I18n.text("production.type")
        else -> group.label
    }

    /**
     * Captured opacity and enabled state of every component below a native
     * panel, so the panel can be hidden and later restored.
     */
    internal class PresentationLease private constructor(
        private val entries: List<EntryState>,
        val nodeBudget: Int,
        val expectedButtons: Int,
    ) {
        /**
         * Only buttons record a non-null enabled state, so this counts captured buttons.
         */
        val buttonCount: Int get() = entries.count { it.enabled != null }
        val visitedNodes: Int get() = entries.size

        /**
         * Writes only where a change is needed. The captured values stay as recorded for restore.
         */
        fun hide() {
            entries.forEach { entry ->
                if (entry.component.opacity != 0f) entry.component.opacity = 0f
                (entry.component as? ButtonAPI)?.takeIf { it.isEnabled }?.isEnabled = false
            }
        }

        fun restore() {
            UiPerformance.measure(
                this,
                "production",
                UiPerformance.Operation.ORDER_PRESENTATION_RESTORE,
                {
                    mapOf("visitedNodes" to entries.size, "nodeBudget" to nodeBudget)
                },
            ) {
                entries.forEach { entry ->
                    entry.component.opacity = entry.opacity
                    // The cast cannot fail, because enabled is non-null only for components that
                    // were buttons when captured.
                    entry.enabled?.let { (entry.component as ButtonAPI).isEnabled = it }
                }
            }
        }

        companion object {
            /**
             * Budget is four nodes per expected button plus 64, kept within 256..65,536. Long
             * arithmetic keeps large counts from overflowing. For example, 100 buttons give 464
             * and 10 give 104, raised to 256. A negative count counts as zero.
             */
            fun acquire(panel: UIPanelAPI, expectedButtons: Int = 0): PresentationLease? {
                val budget = (expectedButtons.coerceAtLeast(0) * 4L + 64L)
                    .coerceIn(256L, 65_536L)
                    .toInt()
                val queue = ArrayDeque<Pair<UIComponentAPI, Int>>()
                val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
                val entries = mutableListOf<EntryState>()
                queue.add(panel to 0)
                while (queue.isNotEmpty()) {
                    val (component, depth) = queue.removeFirst()
                    // Duplicates are skipped before the budget test, so revisiting a component
                    // never trips the limit.
                    if (component in seen) continue
                    // Throws instead of truncating once the budget is reached, so a lease never
                    // covers only part of the tree.
                    if (seen.size >= budget) {
                        error(
                            "native_presentation_node_budget:" +
                                "visited=${seen.size},budget=$budget," +
                                "expectedButtons=$expectedButtons"
                        )
                    }
                    seen.add(component)
                    entries += EntryState(
                        component = component,
                        opacity = component.opacity,
                        enabled = (component as? ButtonAPI)?.isEnabled,
                    )
                    val children = (component as? UIPanelAPI)
                        ?.let(::getChildrenCopy)
                        .orEmpty()
                    // Any component at depth 6 or deeper that still has children aborts the
                    // capture.
                    if (depth >= 6 && children.isNotEmpty()) {
                        error(
                            "native_presentation_depth_budget:" +
                                "depth=$depth,visited=${seen.size},budget=$budget"
                        )
                    }
                    children.forEach { queue += it to depth + 1 }
                    // Some native wrappers expose their content through a
                    // scroller rather than direct children, so both accessors
                    // are followed.
                    listOf("getScroller", "getExternalScroller").forEach { accessorName ->
                        val scroller = GameAccess.getMethodsMatching(component, accessorName, 0)
                            .singleOrNull()
                            ?.invoke(component)
                            ?.let { it as? UIComponentAPI }
                        if (scroller != null) queue += scroller to depth + 1
                    }
                }
                // Returns null when no button was captured.
                return PresentationLease(entries, budget, expectedButtons)
                    .takeIf { it.buttonCount > 0 }
            }
        }

        private data class EntryState(
            val component: UIComponentAPI,
            val opacity: Float,
            val enabled: Boolean?,
        )
    }

    fun select(
        browser: UIPanelAPI,
        tags: TagDisplayAPI,
        group: Group,
        entry: SourceCatalogs.Entry,
        targetIds: Set<String>? = null,
    ): Commit {
        // An unreadable selection fails at once, with empty before and after sets.
        val before = selected(tags) ?: return Commit(
            false,
            false,
            "selection_unavailable",
            emptySet(),
            emptySet(),
            false,
        )
        // The native state is re-read so that a group taken from an older snapshot is checked
        // against the current one.
        val snapshot = snapshot(browser, tags)
        if (!snapshot.nativeGroups || group.role !in
            setOf(Role.DESIGN, Role.SIZE, Role.TYPE)) {
            return Commit(false, false, "native_group_changed", before, before, false)
        }
        val current = snapshot.groups.singleOrNull { it.id == group.id }
        // Data-class equality compares label, entries, role and visibility, so any change to the
        // group's tags rejects the request.
        if (
            current != group ||
            entry !in group.entries
        ) {
            return Commit(false, false, "native_group_changed", before, before, false)
        }
        val ids = group.entries.mapTo(mutableSetOf(), SourceCatalogs.Entry::id)
        // Explicit targets must be non-empty and limited to this group's ids. They replace the
        // group's part of the selection as given, bypassing desiredSelection.
        if (targetIds != null && (targetIds.isEmpty() || !ids.containsAll(targetIds))) {
            return Commit(false, false, "invalid_target", before, before, false)
        }
        val expected = targetIds?.let { before - ids + it } ?: desiredSelection(before, group, entry)
        return commitSelection(browser, tags, before, ids, expected)
    }

    /**
     * Snapshot of the browser's own tag display; without one the snapshot holds no native groups.
     */
    fun snapshot(browser: UIPanelAPI): Snapshot =
        (findPanel(browser) as? TagDisplayAPI)?.let { snapshot(browser, it) }
            ?: Snapshot(emptyList(), 0, false, failureReason = "native_tag_panel_unavailable")

    /**
     * Hides the native tag branch once the table takeover succeeded over native groups, as
     * ProductionOrderUIAttachPresentation does: an acquisition failure is logged and rethrown; a
     * hide failure is logged, the branch restored and null returned.
     */
    internal fun present(
        browser: UIPanelAPI,
        tags: TagDisplayAPI,
        sources: Snapshot,
        result: ProductionOrderSearch.Result,
    ): PresentationLease? {
        if (!result.success || !sources.nativeGroups) return null
        val lease = runCatching {
            val branch = NativePanelTree.directChildContaining(browser, tags as UIPanelAPI) as? UIPanelAPI
                ?: error("tag_branch_missing")
            PresentationLease.acquire(branch, sources.totalTags)
        }.onFailure { RFDebugLog.error("Native order filter acquisition failed", it) }.getOrThrow()
        return lease?.runCatching {
            hide()
            this
        }?.onFailure {
            RFDebugLog.error("Native order filter presentation failed", it)
            lease.restore()
        }?.getOrNull()
    }

    internal fun presentationDiagnostics(lease: PresentationLease?, sources: Snapshot): Map<String, Int> =
        ProductionOrderUIAttachCounts(Ref.ObjectRef<PresentationLease?>().also { it.element = lease }, sources)()

    /**
     * The source tree's groups: design groups split into one branch per mod (AllTreeGroups).
     */
    internal fun treeGroups(
        sources: Snapshot,
        fixedGroups: List<Group>,
        designGroups: List<Group>,
        modCandidates: ProductionOrderSearch.ModCandidates,
        designParents: MutableMap<String, String>,
    ): List<Group> = AllTreeGroups(sources, fixedGroups, designGroups, modCandidates, designParents)()

    /**
     * Rows of the source tree: one heading per group plus the entries of each expanded group.
     */
    fun visibleRows(treeGroups: List<Group>, hidden: Set<String>): Int =
        treeGroups.sumOf { group -> 1 + if (group.id in hidden) 0 else group.entries.size }

    fun resetFilters(browser: UIPanelAPI, tags: TagDisplayAPI): Commit {
        val snapshot = snapshot(browser, tags)
        if (!snapshot.nativeGroups) {
            return Commit(
                false,
                false,
                "native_groups_unavailable",
                snapshot.selected,
                snapshot.selected,
                false,
            )
        }
        // Resetting checks every tag of every native group and keeps whatever else was selected.
        val ids = snapshot.groups.flatMapTo(mutableSetOf()) { group ->
            group.entries.map(SourceCatalogs.Entry::id)
        }
        return commitSelection(
            browser,
            tags,
            before = snapshot.selected,
            ids = ids,
            expected = snapshot.selected + ids,
        )
    }

    private fun commitSelection(
        browser: UIPanelAPI,
        tags: TagDisplayAPI,
        before: Set<String>,
        ids: Set<String>,
        expected: Set<String>,
    ): Commit {
        // Only the managed ids are written, so selected tags outside them stay as they were.
        val target = expected intersect ids
        // A request that changes nothing succeeds without touching the display or invoking the
        // callback.
        if (expected == before) {
            return Commit(true, false, "unchanged", before, before, true)
        }
        // The callback must be the only one-argument tagsChanged method whose parameter is of that
        // class. Otherwise nothing is modified.
        val callback = GameAccess.getMethodsMatching(browser, "tagsChanged", 1).singleOrNull {
            it.types.single().name == "com.fs.starfarer.campaign.command.M"
        } ?: return Commit(false, false, "callback_unavailable", before, before, false)
        return runCatching {
            ProductionOrderFilters.forgetMaterialization(browser)
            tags.uncheck(*ids.toTypedArray())
            tags.check(target)
            // The direct write is verified before the browser rebuilds, and then verified again
            // after the callback.
            if (selected(tags) != expected) error("native_selection_mismatch")
            UiPerformance.measureRows(
                browser,
                "production",
                UiPerformance.Operation.NATIVE_REBUILD,
                { checkNotNull(table(browser)?.let(NativeTableAdapter::rowCount)) },
            ) {
                callback.invoke(browser, tags)
            }
            val after = selected(tags) ?: error("selection_lost")
            if (after != expected) error("native_refresh_mismatch")
            ProductionOrderFilters.rememberMaterialization(browser, tags)
            Commit(true, true, "committed", before, after, true)
        }.getOrElse { error ->
            val rolledBack = runCatching {
                tags.uncheck(*ids.toTypedArray())
                tags.check(before intersect ids)
                callback.invoke(browser, tags)
                selected(tags) == before
            }.getOrDefault(false)
            Commit(
                false,
                false,
                error.message ?: "commit_failed",
                before,
                selected(tags).orEmpty(),
                rolledBack,
            )
        }
    }
}
