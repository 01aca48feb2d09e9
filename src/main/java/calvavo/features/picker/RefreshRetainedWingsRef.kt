/*
 * Adapts the integration's retained-wing refresh into a panel predicate, passing its result
 * through.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class RefreshRetainedWingsRef(private val integration: PickerIntegration) : (UIPanelAPI) -> Boolean {
    override fun invoke(panel: UIPanelAPI): Boolean = integration.refreshRetainedWings(panel)
}
