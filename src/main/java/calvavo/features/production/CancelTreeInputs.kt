/*
 * Callback that cancels inputs on the tree's scroll element through NativePanelTree. The cast
 * throws ClassCastException unless that element is a UIComponentAPI.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.game.ui.NativePanelTree
import calvavo.ui.controls.SourceTreeControl

internal class CancelTreeInputs(
    private val tree: SourceTreeControl
) : () -> Unit {
    override fun invoke() {
        NativePanelTree.cancelInputs(tree.scroll.element as UIComponentAPI)
    }
}
