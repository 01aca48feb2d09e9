/*
 * Wraps a plain panel builder as external content: the builder runs once on the surface, and a
 * passive lease sized to the budget's height is returned.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent

internal class PickerPageAssemblyPort(
    private val build: (CustomPanelAPI) -> Unit
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        build(context.surface)
        return UiContentLease.passive(context.budget.height)
    }
}
