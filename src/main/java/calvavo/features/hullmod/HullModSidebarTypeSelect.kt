/*
 * Handles choosing the type row at a given index. It passes that row's entry to chooseType,
 * together with a getter and setter over state.selectedHullModTypes and the shared table, tags,
 * filter, visualGroups and numberedGroups references.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref.ObjectRef
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class HullModSidebarTypeSelect(
    private val typeEntries: List<HullModSidebarBuilder.TagEntry>,
    private val typeChoices: List<String>,
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val thisRunCatching: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // index must lie within typeEntries, or the lookup throws IndexOutOfBoundsException. The
        // getter and setter wrap state rather than a copy, so chooseType reads and writes the live
        // selection.
        chooseType(
            table, thisRunCatching, filter, visualGroups, numberedGroups, tags,
            typeEntries[index], HullModSidebarSelectedTypes(state),
            HullModSidebarSelectedTypesSetter(state), typeChoices, false
        )
    }
}
