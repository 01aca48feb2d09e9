/*
 * Mounts one source tab, for either mod source or design source, into a prepared content area. A
 * holder element sized to the budget hosts the tab row. The row's selection follows whether the
 * browse state currently shows this tab's view. Its submit and enabled callbacks check that the
 * context accepts input. Input cancellation for the holder and the selection binding are
 * registered as deferred cleanups under fixed keys.
 */
package calvavo.features.production

import lunalib.lunaUI.elements.LunaElement
import calvavo.api.ui.UiContentPreparation
import calvavo.localization.I18n
import calvavo.sources.HullModSourceView
import calvavo.ui.controls.SourceTreeRow

internal class HullModTabMount(
    private val view: HullModSourceView,
    private val bindSelection: (LunaElement, () -> Boolean) -> AutoCloseable,
    private val browse: ProductionOrderSourceView.BrowseState,
    private val submit: (() -> Unit) -> Unit,
    private val chooseView: (HullModSourceView) -> Unit
) : (UiContentPreparation) -> Unit {
    override fun invoke(context: UiContentPreparation) {
        val holder = context.surface
            .createUIElement(
                context.budget.width,
                context.budget.height,
                false
            )
        context.deferCleanup(
            "holder-input",
            HolderInputCleanup(holder)
        )
        // Any view other than MOD gets the design source caption.
        val computed = SourceTreeRow
        val tab = computed.create(
            content = holder,
            width = context.budget.width,
            height = context.budget.height,
            text = I18n.text(
                if (view == HullModSourceView.MOD) {
                    "hullmods.modSource"
                } else {
                    "hullmods.designSource"
                }
            )
        )
        context.deferCleanup(
            key = "selection",
            resource = bindSelection(tab, BrowseViewMatch(browse, view))
        )
        // A drag-select chooses this tab's view directly, while a submit passes through the
        // input-acceptance guard twice: once when it is submitted and once when it runs.
        computed.bindInput(
            row = tab,
            rowHeight = context.budget.height,
            submit = GuardedSubmit(context, submit),
            select = ChooseViewAction(chooseView, view),
            canInteract = AcceptsInputCheck(context)
        )
        // The holder is attached at the top-left only after the tab and its bindings are in place.
        context.surface.addUIElement(holder).inTL(0f, 0f)
    }
}
