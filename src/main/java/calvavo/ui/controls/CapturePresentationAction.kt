/*
 * Adapts a mounted filter region into a no-argument function that returns the region's
 * presentation state, captured fresh on every call.
 */
package calvavo.ui.controls

import calvavo.api.search.FilterPresentationState

internal class CapturePresentationAction(private val region: MountedFilterRegion) : () -> FilterPresentationState {
    override fun invoke(): FilterPresentationState = region.capturePresentation()
}
