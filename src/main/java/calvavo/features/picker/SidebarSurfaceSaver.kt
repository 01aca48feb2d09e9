/*
 * Stores the latest sidebar surface in a shared box, replacing any earlier one. Repeated calls
 * keep only the final surface.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI

import kotlin.jvm.internal.Ref

internal class SidebarSurfaceSaver(
    private val sidebarSurface: Ref.ObjectRef<UIComponentAPI?>
) : (CustomPanelAPI) -> Unit {
    override fun invoke(it: CustomPanelAPI) {
        sidebarSurface.element = it
    }
}
