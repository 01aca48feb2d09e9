/*
 * Maps a component to the direct child of the fixed tab panel that contains it, or to null, via
 * NativePanelTree.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.NativePanelTree

internal class DirectChildLookup(private val tab: UIPanelAPI) : (UIComponentAPI) -> UIComponentAPI? {
    override fun invoke(child: UIComponentAPI): UIComponentAPI? = NativePanelTree.directChildContaining(tab, child)
}
