/*
 * Reports whether the tree panel is current for the commands, answering false without consulting
 * the commands whenever the preparation context does not accept input.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentPreparation

private class RowCurrentCheck(private val context: UiContentPreparation, private val commands: ProductionOrderSourceView.Commands, private val treePanel: CustomPanelAPI) : () -> Boolean {
    override fun invoke(): Boolean = if (context.acceptsInput()) commands.isCurrent(treePanel) else false
}
