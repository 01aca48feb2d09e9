/*
 * Cancels inputs on the captured panel through NativePanelTree.cancelInputs; a null panel throws
 * NullPointerException.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.game.ui.NativePanelTree

internal class InsertPanelCancel(private val body: CustomPanelAPI?) : () -> Unit {
    override fun invoke() = NativePanelTree.cancelInputs(body!!)
}
