/*
 * Wraps applyDesignSelection as a no-argument action that selects every design entry at once. All
 * other values are captured when the action is created and passed through unchanged, and the last
 * flag is always true.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class ApplyAllChoices(
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
    private val exclusiveSources: Boolean,
    private val sourceSelectionMode: HullModSourceSelectionMode,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI
) : () -> Unit {
    /**
     * The choice set is built from designEntries' indices on each call. For example, three entries
     * give {0, 1, 2}, and an empty list gives an empty set.
     */
    override fun invoke() = applyDesignSelection(
        designEntries,
        state,
        exclusiveSources,
        sourceSelectionMode,
        dialog,
        table,
        builder,
        filter,
        visualGroups,
        numberedGroups,
        tags,
        designEntries.indices.toSet(),
        true
    )
}
