/*
 * Re-applies a tree button's enabled state and highlight from shared flags, then presents its
 * title again.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

import lunalib.lunaUI.elements.LunaElement

import calvavo.api.ui.UiNode
import calvavo.ui.style.LunaTreeStyle

internal class LunaTreeButtonRefresh(private val button: LunaElement, private val active: Ref.BooleanRef, private val filterRow: FilterRow, private val checked: Ref.BooleanRef, private val iconPath: String?, private val current: Ref.ObjectRef<UiNode.Button?>, private val width: Float) : () -> Unit {
    override fun invoke() {
        // The lambdas hold the refs rather than their values, so they see the flags as they stand
        // when invoked.
        LunaTreeStyle.refresh(button, { active.element && filterRow.inputEnabled }, { LunaTreeStyle.highlight(checked.element) })
        // The title step runs after the style refresh and gets the current node through its shared
        // ref.
        lunaTreeButtonPresentTitle(iconPath, button, current, width, checked, active, filterRow)
    }
}
