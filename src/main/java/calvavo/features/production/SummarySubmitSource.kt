/*
 * Passes a summary submit action straight to ProductionOrderSourceView.submitSource for the tree
 * panel, with no input check and no SourceSubmission wrapping.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI

private class SummarySubmitSource(private val commands: ProductionOrderSourceView.Commands, private val treePanel: CustomPanelAPI) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        ProductionOrderSourceView.submitSource(commands, treePanel, action)
    }
}
