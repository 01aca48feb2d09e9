/*
 * Forwards a row's submit action to ProductionOrderSourceView.submitSource, wrapped in a
 * SourceSubmission with the preparation context, but only while that context accepts input;
 * otherwise the action is silently dropped.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentPreparation

private class RowSubmitHandler(private val context: UiContentPreparation, private val commands: ProductionOrderSourceView.Commands, private val treePanel: CustomPanelAPI) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        if (context.acceptsInput()) ProductionOrderSourceView.submitSource(commands, treePanel, SourceSubmission(context, action))
    }
}
