/*
 * A lease whose height is taken from the budget when it is built; once published, it passes the
 * context's surface to the supplied callback.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation

class HostLease(
    private val context: UiContentPreparation,
    private val publish: (CustomPanelAPI) -> Unit
) : UiContentLease {
    override val contentHeight: Float = context.budget.height

    override fun published() {
        publish(context.surface)
    }
}
