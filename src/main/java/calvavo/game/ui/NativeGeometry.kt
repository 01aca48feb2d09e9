/*
 * Adapts game UI components to the RectGeometry helpers. Each check reads a component's left,
 * bottom, width and height and passes them on unchanged. The read method captures the actual
 * rectangles of a dialog, its inner panel and a list together as one GeometrySignature.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

internal object NativeGeometry {
    fun contains(component: UIComponentAPI, x: Float, y: Float): Boolean =
        RectGeometry.contains(
            component.left,
            component.bottom,
            component.width,
            component.height,
            x,
            y
        )

    /**
     * The nullable LayoutRect is returned straight from RectGeometry without further checks.
     */
    fun intersection(a: UIComponentAPI, b: UIComponentAPI): LayoutRect? =
        RectGeometry.intersection(
            a.left,
            a.bottom,
            a.width,
            a.height,
            b.left,
            b.bottom,
            b.width,
            b.height
        )

    /**
     * includeContact is forwarded by name and defaults to false, so callers must opt in to
     * touching-edge handling.
     */
    fun overlaps(
        a: UIComponentAPI,
        b: UIComponentAPI,
        includeContact: Boolean = false
    ): Boolean =
        RectGeometry.overlaps(
            a.left,
            a.bottom,
            a.width,
            a.height,
            b.left,
            b.bottom,
            b.width,
            b.height,
            includeContact = includeContact
        )

    /**
     * The three rectangles are read at call time and nothing is cached, so a fresh signature is
     * needed after any layout change.
     */
    fun read(
        dialog: UIPanelAPI,
        inner: UIPanelAPI,
        list: UIComponentAPI
    ): GeometrySignature = GeometrySignature(
        dialog = dialog.actualRect(),
        inner = inner.actualRect(),
        list = list.actualRect()
    )
}
