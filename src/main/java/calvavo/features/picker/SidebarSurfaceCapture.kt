/*
 * Callback that stores the latest sidebar panel in a shared holder, where each call replaces the
 * previous value.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.internal.Ref

class SidebarSurfaceCapture(val sidebarSurface: Ref.ObjectRef<UIComponentAPI>) : (CustomPanelAPI) -> Unit {
    override fun invoke(it: CustomPanelAPI) {
        sidebarSurface.element = it
    }
}
