/*
 * Boolean callback reporting whether the table panel is still a direct child of the browser,
 * checked again on every call.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.NativePanelTree

internal class ProductionOrderUIAttachTableChildA(
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI
) : () -> Boolean {
    override fun invoke(): Boolean {
        return NativePanelTree.isDirectChild(browser, table)
    }
}
