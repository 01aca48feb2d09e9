/*
 * Float callback that ignores its argument and dumps the Luna element's panel, tagged
 * "luna-element", only on its first call. The flag is shared through a Ref, so whoever holds it
 * sees or controls that single dump.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.internal.Ref
import lunalib.lunaUI.elements.LunaElement

internal class TooltipDumpOnce(
    private val dumped: Ref.BooleanRef,
    private val element: LunaElement,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        if (dumped.element) {
            return
        }
        dumped.element = true
        NativeTooltip.dumpMounted("luna-element", element.elementPanel as UIComponentAPI)
    }
}
