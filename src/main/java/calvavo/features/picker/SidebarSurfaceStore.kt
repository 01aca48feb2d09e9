/*
 * Records the most recently supplied sidebar surface in a shared box. Each call overwrites the
 * previous value, so the last surface wins.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI

import kotlin.jvm.internal.Ref

internal class SidebarSurfaceStore(
    private val sidebarSurface: Ref.ObjectRef<UIComponentAPI?>
) : (CustomPanelAPI) -> Unit {
    override fun invoke(it: CustomPanelAPI) {
        sidebarSurface.element = it
    }
}
