/*
 * By default a widget has native content, no divider before it and no content inputs.
 */
package calvavo.ui.controls

import calvavo.ui.layout.LayoutNode

/**
 * A laid-out element that renders itself into a [FilterRow].
 */
interface Widget {
  val node: LayoutNode

  val dividerBefore: Boolean
    get() = false

  val hasNativeContent: Boolean
    get() = true

  val contentInputs: List<Any?>?
    get() = null

  fun render(side: FilterRow, node: LayoutNode)
}
