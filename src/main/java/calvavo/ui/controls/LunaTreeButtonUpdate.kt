/*
 * Applies a new button node to a Luna tree button. It stores the node and its enabled and selected
 * flags in shared refs, restyles the element from those refs, then re-presents its title through
 * FilterRow.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement
import calvavo.api.ui.UiNode
import calvavo.ui.style.LunaTreeStyle

internal class LunaTreeButtonUpdate(
    private val current: Ref.ObjectRef<UiNode.Button>,
    private val active: Ref.BooleanRef,
    private val checked: Ref.BooleanRef,
    private val button: LunaElement,
    private val filterRow: FilterRow,
    private val iconPath: String,
    private val width: Float,
) : (UiNode.Button) -> Unit {
    override fun invoke(next: UiNode.Button) {
        current.element = next
        active.element = next.enabled
        checked.element = next.selected
        // Restyling runs after the refs are written, so the active and checked states read the new
        // values.
        LunaTreeStyle.refresh(
            button,
            LunaTreeButtonActiveState(active, filterRow),
            LunaTreeButtonCheckedState(checked),
        )
        FilterRow.lunaTreeButtonPresentTitle(
            iconPath, button, current, width, checked, active, filterRow,
        )
    }
}
