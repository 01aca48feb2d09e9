/*
 * Callback that appends each sidebar panel it receives to a shared list, keeping their order and
 * any duplicates.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI

class SidebarRootCollector(val sidebarRoots: MutableList<UIComponentAPI>) : (CustomPanelAPI) -> Unit {
    override fun invoke(it: CustomPanelAPI) {
        sidebarRoots.add(it)
    }
}
