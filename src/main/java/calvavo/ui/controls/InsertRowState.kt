/*
 * Applies a button node's enabled and selected flags to the captured native button through
 * row.setStateSilently.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import calvavo.api.ui.UiNode

internal class InsertRowState(private val row: FilterRow, private val button: ButtonAPI) : (UiNode.Button) -> Unit {
    override fun invoke(value: UiNode.Button) = row.setStateSilently(button, value.enabled, value.selected)
}
