/*
 * Prepared change whose commit applies the inner change, gives the new bindings and geometry plan
 * to the owner's fragment, commits the editor change, and then resizes the panel and syncs
 * selection.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiTreeBindings
import calvavo.ui.layout.UiGeometryCompilation

internal class PreparedUpdate(
    private val change: UiPreparedChange, private val owner: ModSourceTree, private val bindings: UiTreeBindings,
    private val next: UiGeometryCompilation, private val editor: UiPreparedChange, private val height: Float,
) : UiPreparedChange {
    override fun commit() {
        change.commit()
        owner.fragment.adoptBindings(bindings)
        owner.fragment.adoptPlan(next.plan)
        editor.commit()
        owner.panel.position.setSize(owner.width, height)
        owner.height = height
        owner.syncSelection()
    }

    override fun close() {
        try {
            change.close()
        } finally {
            editor.close()
        }
    }
}
