/*
 * Detaches whatever is mounted on the browser through ProductionOrderUI.detach, passing false as
 * the second argument, and returns detach's Boolean result.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

/** Detaches the browser's current mount. */
internal class RebuildDetachAction(
    private val browser: UIPanelAPI
) : () -> Boolean {
    override fun invoke(): Boolean {
        return ProductionOrderUI.detach(browser, false)
    }
}
