/*
 * A Widget that can also produce external content bound to a row side and a layout node.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiExternalContent
import calvavo.ui.layout.LayoutNode

internal interface PreparedWidget : Widget {
    fun binding(side: FilterRow, node: LayoutNode): UiExternalContent
}
