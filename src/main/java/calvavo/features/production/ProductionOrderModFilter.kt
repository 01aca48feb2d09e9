/*
 * Keeps each browser panel's production-order source filter in memory only. get and set read and
 * store the selected IDs. accepts and highlighted test a mod ID against a selection, and an empty
 * set matches everything. choose turns a picker row into a source and hands the merge to
 * SourceSelection.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.SourceSelection

/** Runtime-only source selection for production orders; empty means every supported source. */
internal object ProductionOrderModFilter {
    /**
     * Keys are held weakly, so an entry disappears once its browser panel is no longer reachable.
     */
    private val selected = WeakHashMap<UIPanelAPI, Set<String>>()

    /** Return the browser's current source selection. */
    fun get(browser: UIPanelAPI): Set<String> =
        selected[browser] ?: emptySet()

    /** Store a copy of the browser's source IDs without persisting them. */
    fun set(
        browser: UIPanelAPI,
        ids: Set<String>,
    ) {
        // toSet copies the IDs, so later changes to the caller's set cannot alter this entry.
        selected[browser] = ids.toSet()
    }

    /** Return true for the blank empty-state selection or when the normalized source is selected. */
    fun accepts(
        ids: Set<String>,
        modId: String?,
    ): Boolean = ids.isEmpty() || (
        (modId?.takeUnless(String::isBlank) ?: "__calvavo_vanilla__") in ids
        )

    /** Return true when a source row should be highlighted; an empty selection keeps every row active. */
    fun highlighted(
        ids: Set<String>,
        modId: String,
    ): Boolean = ids.isEmpty() || modId in ids

    /** Return whether a source choice must also clear the design sources. */
    fun clearsDesignSources(
        mode: HullModSourceSelectionMode,
        clearAllSources: Boolean,
    ): Boolean = clearAllSources || mode == HullModSourceSelectionMode.EXCLUSIVE

    /** Apply row `0` as blank-all-only selection and rows `1..n` as the corresponding source identifier. */
    fun choose(
        ids: List<String>,
        selected: Set<String>,
        choice: Int,
        multi: Boolean,
        mode: HullModSourceSelectionMode,
    ): Set<String> {
        // Row 0 plus one row per ID: with three IDs, choices 0..3 pass and anything else throws.
        require(choice in 0..ids.size)
        val activated = if (choice == 0) {
            emptySet()
        } else {
            // Rows are shifted by one, so choice 2 with IDs [a, b, c] activates b.
            setOf(ids[choice - 1])
        }
        return SourceSelection.choose(selected, activated, multi, mode, ids.toSet())
    }

    /** Clear all runtime selections. */
    fun clear() {
        selected.clear()
    }
}
