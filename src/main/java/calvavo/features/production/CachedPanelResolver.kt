/*
 * Resolves a panel through the cached discovery path and keeps it only if the purchase probe is
 * complete.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

internal class CachedPanelResolver(
    private val routeRoots: List<Any>,
    private val now: Long,
    private val purchaseProbe: ProductionOrderIntegration.PurchaseProbe,
) : () -> UIPanelAPI? {
    /**
     * Since && binds before ||, the panel must be the active one, or the excluded one with an
     * external owner; otherwise null.
     */
    override fun invoke(): UIPanelAPI? = ProductionOrderIntegration.discoveryPath.resolve(routeRoots, now)
        ?.takeIf { panel -> purchaseProbe.complete && (panel === ProductionOrderIntegration.active.get() || panel === ProductionOrderIntegration.excluded.get() && ProductionOrderOwnership.externalOwner(panel) != null) }
}
