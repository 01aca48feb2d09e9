/*
 * Boolean callback reporting whether the table panel remains a direct child of the browser panel,
 * checked anew on each call.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativePanelTree

internal class ProductionOrderUIAttachTableChildB(
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI
) : () -> Boolean {
    override fun invoke(): Boolean {
        return NativePanelTree.isDirectChild(browser, table)
    }
}
