/*
 * Holds a picker page's column count, layout plan and assembly, and publishes the page at most
 * once, keeping the resulting native owner as the sidebar surface.
 */
package calvavo.features.picker

import calvavo.game.ui.NativePresentationOwner
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.PickerLayoutPlan

internal class PickerPageArrangement(
    val columns: Int,
    val plan: PickerLayoutPlan,
    val page: PickerPageAssembly,
    publish: ((UiPreparedChange?) -> NativePresentationOwner)?
) {
    private var publish: ((UiPreparedChange?) -> NativePresentationOwner)? = publish
    var sidebarSurface: NativePresentationOwner? = null
        private set
    /**
     * Each access reads through copy() instead of handing out plan.inspectorBounds itself.
     */
    val inspectorBounds: LayoutRect
        get() = plan.inspectorBounds.copy()

    fun publish(nativeChange: UiPreparedChange? = null) {
        val action = checkNotNull(publish) {
            "picker_page_publish_already_attempted"
        }
        // Cleared before invoking, so publishing can only be attempted once.
        publish = null
        // sidebarSurface stays null until the action returns, so a throwing action leaves it null
        // while still blocking any retry.
        sidebarSurface = action(nativeChange)
    }
}
