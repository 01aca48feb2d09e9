/*
 * Handles a pick from the filtered list of mod sources. It maps the pick to its position in the
 * full source list and applies it to the shared hull-mod state under the configured selection
 * mode. It then records a diagnostic and tells the table, sidebar builder, filter, visual groups
 * and tag panel that the selection changed.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.ModSource
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class ModSourceSelectionHandler(
    private val visible: List<ModSource>,
    private val modSources: List<ModSource>,
    private val state: HullModState,
    private val sourceSelectionMode: HullModSourceSelectionMode,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : (Int, Boolean) -> Unit {
    override fun invoke(choice: Int, multi: Boolean) {
        // Choices past the end of the visible list are ignored entirely, while zero and negative
        // choices carry on and resolve to no source.
        if (choice > 0 && choice > visible.size) return
        // With visible [B, D] drawn from modSources [A, B, C, D], choice 2 picks D and becomes
        // actualChoice 4; a visible id missing from modSources gives indexOfFirst -1, so
        // actualChoice 0.
        val source = visible.getOrNull(choice - 1)
        // Translate the visible choice into a 1-based index in the full source list (0 = none).
        val actualChoice = source?.id?.let { id ->
            modSources.indexOfFirst { it.id == id } + 1
        } ?: 0
        // The full id list is passed so the selection logic counts in the same full-list indices
        // as actualChoice.
        HullModSourceSelection.selectMod(
            state,
            modSources.map { it.id },
            actualChoice,
            multi,
            sourceSelectionMode,
        )
        // The diagnostic runs after selectMod, so it sees the updated state.
        sourceDiagnostic(sourceSelectionMode, state, dialog, "select_mod")
        // Dependents are notified last, once both state and diagnostic are settled.
        notifyChanged(table, builder, filter, visualGroups, numberedGroups, tags)
    }
}
