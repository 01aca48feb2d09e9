/*
 * Prepares the mod-source section of a wing filter row. It draws the heading, works out the tree
 * area below the heading offset, and rebuilds the source tree inside a timed performance
 * measurement. Each call creates a new SourceTreeSlot and registers it with the row before the
 * tree is built into it.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.ui.UiPerformance
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.sources.ModSource
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SourceTreeSlot
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class WingPickerLayoutPrepare8(private val sourceHeight: Float, private val picker: UIPanelAPI, private val layout: PickerLayoutSpec, private val metrics: ResponsiveMetrics, private val heading: Float, private val headingOffset: Float, private val buttonGap: Float, private val state: WingState, private val sources: List<ModSource>, private val sourceRows: Int, private val session: PickerIntegration.Session) : (FilterRow, LayoutRect) -> ModSourceTree {
    override fun invoke(s: FilterRow, r: LayoutRect): ModSourceTree {
  WingPickerLayout.prepareHeading(layout, metrics, heading, PickerSlot.MOD_SOURCE, s, r, I18n.text("source.title"))
  val offset = WingPickerLayout.prepareFilterHeadingOffset(layout, metrics, headingOffset, PickerSlot.MOD_SOURCE)
  // The tree is never shorter than sourceHeight, even when the row is too small. For example, a
  // height of 80, an offset of 20 and a sourceHeight of 100 give th = 100.
  val th = (r.height - offset).coerceAtLeast(sourceHeight)
  val sourceSlot = SourceTreeSlot()
  // Stores the slot's close action under the "source-tree" key, so the row holds a way to close it
  // later.
  s.retainResource("source-tree", WingPickerLayoutPrepare81(sourceSlot))
  // The rebuild is recorded as a SOURCE_TREE_REBUILD operation for the "wing" picker.
  return UiPerformance.measure(picker, "wing", UiPerformance.Operation.SOURCE_TREE_REBUILD) {
  WingPickerLayoutPrepare82(sourceSlot, s, r, offset, th, buttonGap, picker, state, sources, sourceRows, metrics, session).invoke()
 }
 }
}
