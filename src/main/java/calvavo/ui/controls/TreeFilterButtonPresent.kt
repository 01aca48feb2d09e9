/*
 * Adapts FilterRow.treeFilterButtonPresent into a per-node callback. It binds the shared
 * current-node ref, label, width, text writer, row and native button, so each new node is
 * presented with the same context.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.LabelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiNode

internal class TreeFilterButtonPresent(
    private val current: Ref.ObjectRef<UiNode.Button>,
    private val label: LabelAPI,
    private val width: Float,
    private val write: (String) -> Unit,
    private val filterRow: FilterRow,
    private val button: ButtonAPI,
) : (UiNode.Button) -> Unit {
    override fun invoke(next: UiNode.Button) {
        FilterRow.treeFilterButtonPresent(
            current, label, width, write, filterRow, button, next,
        )
    }
}
