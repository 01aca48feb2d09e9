package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.game.ui.NativePanelTree

/**
 * When invoked, cancels pending inputs across the retired panel's native tree, and a null panel is
 * skipped.
 */
private class CancelRetiredPanel(private val retiredPanel: CustomPanelAPI?) : () -> Unit {
    override fun invoke() {
        retiredPanel?.let { NativePanelTree.cancelInputs(it) }
    }
}
