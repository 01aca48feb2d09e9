/*
 * Binds a tab's selection visuals through ProductionOrderUI.attachBindSelection under the fixed
 * key "source_view", sharing the given visual groups and extra filter state. It returns the
 * AutoCloseable that attachBindSelection produces.
 */
package calvavo.features.production

import java.util.LinkedHashMap

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.controls.SelectionVisualGroup

internal class TabSelectionBinder(
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>,
    private val extraState: ProductionOrderExtraFilters.State
) : (LunaElement, () -> Boolean) -> AutoCloseable {
    override fun invoke(tab: LunaElement, selected: () -> Boolean): AutoCloseable =
        ProductionOrderUI.attachBindSelection(visualGroups, extraState, "source_view", tab, selected)
}
