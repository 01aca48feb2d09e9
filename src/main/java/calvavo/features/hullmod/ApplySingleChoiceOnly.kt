/*
 * Wraps applyDesignSelection as a no-argument action that applies one choice index as a
 * one-element set. Every other captured value is passed through unchanged. The last flag is always
 * false, whatever exclusiveSources is, which sets it apart from ApplySingleChoice.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class ApplySingleChoiceOnly(
    private val choice: Int,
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
     * With choice 0, every call passes setOf(0) and false. exclusiveSources reaches
     * applyDesignSelection only as an ordinary argument.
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
        setOf(choice),
        false
    )
}
