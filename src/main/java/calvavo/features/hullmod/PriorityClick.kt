/*
 * Handles input on the priority button. It ignores events that are already consumed, and events
 * that arrive while the group actions are not qualified. For a left-button press it hands a new
 * PriorityToggle to the deferred actions through submit instead of toggling inline. The toggle
 * receives the same state, table, builder and group references, so it works on this sidebar's
 * shared objects.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.style.LunaTreeStyle.Highlight

internal data class PriorityClick(
    private val actionQualified: () -> Boolean,
    private val actionActions: DeferredUiActions,
    private val priorityButton: LunaElement,
    private val state: HullModState,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : (InputEventAPI) -> Unit {
    override fun invoke(event: InputEventAPI) {
        // An event that another handler already took is left alone, with no sound played.
        if (event.isConsumed) return
        // An unqualified event returns without being consumed, so it stays available to other
        // handlers.
        if (!actionQualified()) return
        // Only a left-button press toggles the priority; any qualified event is still consumed.
        if (!event.isConsumed && event.isLMBDownEvent) {
            actionActions.submit(
                PriorityToggle(
                    state,
                    dialog,
                    table,
                    builder,
                    filter,
                    visualGroups,
                    numberedGroups,
                    tags,
                ),
            )
            // The sound follows the submit, so the press is acknowledged whether or not the
            // toggle's save later succeeds.
            priorityButton.playClickSound()
        }
        event.consume()
    }
}
