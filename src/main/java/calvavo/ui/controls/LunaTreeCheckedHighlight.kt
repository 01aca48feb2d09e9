/*
 * Maps the shared checked flag to a highlight style, reading it anew on each call so toggles show.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

import calvavo.ui.style.LunaTreeStyle

internal class LunaTreeCheckedHighlight(private val checked: Ref.BooleanRef) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.highlight(checked.element)
}
