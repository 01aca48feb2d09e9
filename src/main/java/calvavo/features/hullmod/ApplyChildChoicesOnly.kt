/*
 * Wraps applyDesignSelection as a no-argument action that applies a fixed set of child choice
 * indices. Every constructor value is captured when the action is created and passed through
 * unchanged. The last flag is always false; ApplyChildChoices passes the same arguments with true.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class ApplyChildChoicesOnly(
    private val childChoices: Set<Int>,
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
     * The action keeps no state of its own, so repeated calls apply the same captured choices with
     * false. Keep this argument order in step with applyDesignSelection.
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
        childChoices,
        false
    )
}
