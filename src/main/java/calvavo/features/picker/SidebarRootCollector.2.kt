/*
 * Appends every supplied sidebar surface to a shared list, keeping their order and any duplicates,
 * unlike the single-slot sidebar stores.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI

internal class SidebarRootCollector(
    private val sidebarRoots: MutableList<UIComponentAPI>
) : (CustomPanelAPI) -> Unit {
    override fun invoke(it: CustomPanelAPI) {
        sidebarRoots += it
    }
}
