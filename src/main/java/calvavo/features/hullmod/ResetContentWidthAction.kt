/*
 * Action holding one table from construction that resets its content width through
 * NativeTableAdapter when run.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativeTableAdapter

internal class ResetContentWidthAction(
    private val table: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        NativeTableAdapter.resetContentWidth(table)
    }
}
