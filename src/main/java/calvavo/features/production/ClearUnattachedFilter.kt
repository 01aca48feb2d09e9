/*
 * Predicate over a panel-to-session map entry that is true when the session's attachment() is
 * null, selecting sessions no longer attached.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

/** Matches sessions that no longer have an attachment. */
internal object ClearUnattachedFilter : (
    Map.Entry<
        UIPanelAPI,
        ProductionOrderSession<ProductionOrderSurface<ProductionOrderUI.Mounted>>
        >
) -> Boolean {
    override fun invoke(
        entry: Map.Entry<
            UIPanelAPI,
            ProductionOrderSession<ProductionOrderSurface<ProductionOrderUI.Mounted>>
            >
    ): Boolean {
        // The panel key is ignored, and only the attachment decides.
        return entry.value.attachment() == null
    }
}
