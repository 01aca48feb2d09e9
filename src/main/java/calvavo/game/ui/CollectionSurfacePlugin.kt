/*
 * Fills the table's surface colour beneath its root, clipped to the parent panel. Nothing is drawn
 * while preparing or retired or when no surface colour is set. A null root throws.
 */
package calvavo.game.ui

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI

internal class CollectionSurfacePlugin(
    private val view: NativeCollectionTable,
    private val parent: CustomPanelAPI,
) : BaseCustomUIPanelPlugin() {
    override fun renderBelow(alphaMult: Float) {
        if (view.preparing || view.retired) return
        val color = view.appearance.surface ?: return
        val area = NativeGeometry.intersection(checkNotNull(view.root), parent)
            ?: return
        NativeCollectionTable.drawFlat(area, color, alphaMult)
    }
}
