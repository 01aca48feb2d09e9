/*
 * Stores the panel handed to this callback in a shared reference cell, so other code holding the
 * same cell can read the surface once it exists.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.internal.Ref

/** Callback retaining the created sidebar surface. */
internal class SidebarSurfaceCapture(
    private val sidebarSurface: Ref.ObjectRef<UIComponentAPI?>,
) : (CustomPanelAPI) -> Unit {
    /** Capture the sidebar surface for later registration. */
    override fun invoke(surface: CustomPanelAPI) {
        sidebarSurface.element = surface
    }
}
