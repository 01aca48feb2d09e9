/*
 * Stores each layout failure in a shared reference, replacing any earlier one, so the caller can
 * inspect the latest failure afterward.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref
import calvavo.ui.layout.ConfiguredPanelLayout

private class LayoutFailureCapture(
    private val layoutFailure: Ref.ObjectRef<ConfiguredPanelLayout.Failure?>,
) : (ConfiguredPanelLayout.Failure) -> Unit {
    override fun invoke(failure: ConfiguredPanelLayout.Failure) {
        layoutFailure.element = failure
    }
}
