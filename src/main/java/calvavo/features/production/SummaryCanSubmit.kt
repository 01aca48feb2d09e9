/*
 * Gates summary submission: false once the cleanup scope is closed or canInteract refuses,
 * otherwise whatever the commands say about the tree panel being current; canInteract is never
 * called after closing.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.ui.controls.UiResourceScope

private class SummaryCanSubmit(private val cleanup: UiResourceScope, private val canInteract: () -> Boolean, private val commands: ProductionOrderSourceView.Commands, private val treePanel: CustomPanelAPI) : () -> Boolean {
    override fun invoke(): Boolean = if (cleanup.isClosed || !canInteract()) false else commands.isCurrent(treePanel)
}
