/*
 * Highlight supplier for one view's row; on each call it passes LunaTreeStyle.highlight whether
 * the owner currently has that view mounted.
 */
package calvavo.ui.controls

import calvavo.sources.HullModSourceView
import calvavo.ui.style.LunaTreeStyle

internal class MountedHighlight(private val owner: ModSourceTree, private val view: HullModSourceView) :
    () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.highlight(owner.mountedView == view)
}
