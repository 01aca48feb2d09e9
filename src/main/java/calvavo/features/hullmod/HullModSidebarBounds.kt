/*
 * Sidebar measurements for the hull mod page, with compiled geometry attached afterwards.
 */
package calvavo.features.hullmod

import calvavo.geometry.LayoutRect
import calvavo.ui.layout.UiGeometryCompilation

data class HullModSidebarBounds(
    val typeHeight: Float,
    val sourceRegionTop: Float,
    val sourceTop: Float,
    val sourceHeight: Float,
    val fits: Boolean,
    val nodes: Map<String, LayoutRect> = emptyMap()
) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it and a copy starts
     * with null.
     */
    internal var pageGeometry: UiGeometryCompilation? = null
        private set

    internal fun retainGeometry(geometry: UiGeometryCompilation?): HullModSidebarBounds = apply {
        pageGeometry = geometry
    }
}
