/*
 * Resets the region's filters by clearing the session and resetting the region state, then marks
 * the presentation dirty.
 */
package calvavo.ui.controls

private class ClearAction(private val region: MountedFilterRegion) : () -> Unit {
    override fun invoke() {
        region.session.clear()
        region.state.reset()
        region.presentationDirty = true
    }
}
