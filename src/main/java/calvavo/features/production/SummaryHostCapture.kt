/*
 * Stores the received panel in a shared reference, overwriting any earlier one, so the summary
 * host can be read later.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

private class SummaryHostCapture(
    private val summaryHost: Ref.ObjectRef<CustomPanelAPI>
) : (CustomPanelAPI) -> Unit {
    override fun invoke(it: CustomPanelAPI) {
        summaryHost.element = it
    }
}
