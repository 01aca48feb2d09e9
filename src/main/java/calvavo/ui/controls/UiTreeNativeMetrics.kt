/*
 * Measures text, buttons and scroll content for layout using the game's font metrics and fixed
 * layout constants. Text and button widths come from font lookups by role, by button height or by
 * button node. Line heights never drop below a given floor. Only external nodes in pure mode
 * report a content height, which their bound content measures.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global

import kotlin.math.max

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiTreeBindings
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.layout.UiTreeMetrics
import calvavo.ui.style.Typography

class UiTreeNativeMetrics(private val bindings: UiTreeBindings) : UiTreeMetrics {
    private val fonts = Typography.Metrics()

    /**
     * Computed once from the screen size when the instance is created, so it stays fixed for the
     * life of this instance.
     */
    override val buttonHeight: Float = ResponsiveMetrics.forScreen(Global.getSettings().screenWidth, Global.getSettings().screenHeight).rowHeight
    override fun textWidth(role: String, text: String): Float = fonts[Typography.font(role)].width(text)
    /**
     * Measures the height of the sample string in the role's font and never returns less than the
     * source-tree row height.
     */
    override fun lineHeight(role: String): Float = max(LayoutDefinitions.sourceTreeRowHeight, fonts[Typography.font(role)].height("Ag"))
    override fun buttonWidth(text: String, height: Float): Float {
        return fonts[Typography.nativeButtonMeasurementFont(height)].width(text)
    }
    override fun buttonWidth(node: UiNode.Button, height: Float): Float {
        return fonts[Typography.buttonTitleFont(node, height)].width(node.label)
    }
    override fun buttonLineHeight(node: UiNode.Button, minimum: Float): Float {
        // Native action titles and buttons with an icon keep exactly the given minimum. Any other
        // button grows to its title font's line height when that is taller.
        return if (Typography.nativeActionTitle(node) || node.icon != null) minimum else max(minimum, fonts[Typography.buttonTitleFont(node, minimum)].height("Ag"))
    }
    override val textReserve: Float
        get() = LayoutDefinitions.buttonLabelReservedWidth
    override fun scrollContentWidth(viewportWidth: Float): Float {
        return SidebarLayout.contentWidth(viewportWidth)
    }
    override fun contentHeight(node: UiNode, width: Float): Float? {
        // Non-external nodes, and external nodes in any other mode, yield null. Pure ones are
        // measured by their binding at the given width and content revision.
        if (node !is UiNode.External || node.mode != UiContentMode.PURE) return null
        return bindings.external.getValue(node.bindingId).measure(width, node.contentRevision)
    }
}
