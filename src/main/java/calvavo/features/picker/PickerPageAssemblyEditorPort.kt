/*
 * Adapts a builder of a filter row and search control into retained content that can be resized in
 * place. prepare hands the builder the surface and live input and activity checks, then wraps the
 * pair in an editor lease that later updates reuse.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.controls.UiRetainedContent

internal class PickerPageAssemblyEditorPort(
    private val build: (CustomPanelAPI, () -> Boolean, () -> Boolean) -> Pair<FilterRow, SearchControl>
) : UiRetainedContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        val (row, editor) = build(
            context.surface,
            context::acceptsInput,
            context::isContentActive
        )
        return PickerPageAssembly.EditorLease(row, editor)
    }

    /**
     * Only editor leases with a non-negative revision and a budget of positive width and height
     * pass; a 0 by 40 budget is refused.
     */
    override fun allowsUpdate(
        lease: UiContentLease,
        revision: Long,
        budget: UiBudget
    ): Boolean =
        lease is PickerPageAssembly.EditorLease && revision >= 0L &&
            budget.width > 0f && budget.height > 0f

    override fun prepareUpdate(
        lease: UiContentLease,
        revision: Long,
        budget: UiBudget
    ): UiPreparedChange {
        // Repeats the gate so a caller that skips allowsUpdate fails before any editor work is
        // prepared.
        check(allowsUpdate(lease, revision, budget))
        val live = lease as PickerPageAssembly.EditorLease
        val change = live.editor.preparePresentation(budget.width, budget.height)
        return object : UiPreparedChange {
            override fun commit() {
                // The row panel is resized to the budget before the editor's own change is
                // committed.
                live.row.panel.position.setSize(budget.width, budget.height)
                change.commit()
            }

            override fun close() {
                change.close()
            }
        }
    }
}
