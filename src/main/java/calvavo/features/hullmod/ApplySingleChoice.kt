/*
 * Wraps applyDesignSelection as a no-argument action that applies one choice index as a
 * one-element set. All other values are captured when the action is created and passed through
 * unchanged. The last flag is the inverse of exclusiveSources: it is false when sources are
 * exclusive and true otherwise.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

/**
 * Unlike its sibling actions, this constructor takes exclusiveSources second, right after choice.
 */
internal class ApplySingleChoice(
    private val choice: Int,
    private val exclusiveSources: Boolean,
    private val designEntries: List<Pair<String, String>>,
    private val state: HullModState,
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
     * With exclusiveSources true and choice 2, this passes setOf(2) and false, the same as
     * ApplySingleChoiceOnly.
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
        !exclusiveSources
    )
}
