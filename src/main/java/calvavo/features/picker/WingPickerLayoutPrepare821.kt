/*
 * Factory that builds the wing mod-source tree in a staging panel, at the row width and the
 * computed tree height th. It wires refresh and filter-change callbacks to the captured picker,
 * and qualification and content-active checks to the captured filter row. Two callback slots are
 * null and two flags are false.
 */
package calvavo.features.picker

import calvavo.sources.SourceTreeState
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect
import calvavo.sources.ModSource
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

internal class WingPickerLayoutPrepare821(private val r: LayoutRect, private val th: Float, private val buttonGap: Float, private val picker: UIPanelAPI, private val state: WingState, private val sources: List<ModSource>, private val sourceRows: Int, private val metrics: ResponsiveMetrics, private val s: FilterRow, private val session: PickerIntegration.Session) : (CustomPanelAPI, (CustomPanelAPI) -> Unit) -> ModSourceTree {
    override fun invoke(staging: CustomPanelAPI, register: (CustomPanelAPI) -> Unit): ModSourceTree {
// The session must already hold a panelReset. If it is null, the tree is still constructed, and
// then error throws IllegalStateException before the tree is returned.
return ModSourceTree(
   staging,
   r.width,
   th,
   LayoutDefinitions.sourceTreeRowHeight,
   buttonGap,
   picker,
   state,
   sources,
   sourceRows,
   "wings:modSources",
   metrics,
   WingPickerLayoutPrepare8211(picker),
   WingPickerLayoutPrepare8212(picker),
   SourceTreeState::isCollapsed,
   SourceTreeState::toggle,
   WingPickerLayoutPrepare8213(s),
   false,
   false,
   WingPickerLayoutPrepare8214(s),
   register
  ).also { it.usePanelReset(session.panelReset ?: error("Required value was null.")) }
 }
}
