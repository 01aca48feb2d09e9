/*
 * Answers whether an order-picker panel's delegate is reserved by an external owner, timing each
 * query under the production ORDER_OWNERSHIP_QUERY measurement. The lookup reflectively reads the
 * panel's zero-argument getDelegate and asks OrderPanelOwnership who owns it, while
 * writableBrowser applies that check to a browser's parent panel.
 */
package calvavo.features.production

import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.production.OrderPanelOwnership
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.parent

/** Order-picker panel ownership of production surfaces. */
object ProductionOrderOwnership {
    /** Owner reserving the panel's order delegate, or null when none does. */
    fun externalOwner(panel: UIPanelAPI): String? =
        UiPerformance.measure(
            panel,
            "production",
            UiPerformance.Operation.ORDER_OWNERSHIP_QUERY,
        ) { externalOwnerImpl(panel) }

    private fun externalOwnerImpl(panel: UIPanelAPI): String? {
        // Skips reflection entirely while nothing is reserved.
        if (!OrderPanelOwnership.hasReservations()) return null
        return runCatching {
            // Exactly one zero-argument getDelegate match is required, so none or several gives
            // null, and any thrown failure is also turned into null by getOrNull.
            val delegateAccessor = GameAccess.getMethodsMatching(
                panel,
                "getDelegate",
                0,
            ).singleOrNull() ?: return@runCatching null
            // A delegate that is not a CustomProductionPickerDelegate reaches ownerOf as null.
            OrderPanelOwnership.ownerOf(
                delegateAccessor.invoke(panel) as? CustomProductionPickerDelegate,
            )
        }.getOrNull()
    }

    /** A browser is writable when its parent panel has no external owner. */
    fun writableBrowser(browser: UIPanelAPI): Boolean {
        // A browser with no parent is never writable.
        val owner = browser.parent ?: return false
        return externalOwner(owner) == null
    }
}
