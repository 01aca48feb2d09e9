/*
 * Supplies the sidebar presentation owner of a prepared wing page arrangement; InstallWingsInspect
 * builds it.
 */
package calvavo.features.picker

import calvavo.game.ui.NativePresentationOwner

internal class InstallWingsSidebarSurface(
    private val arrangement: PickerPageArrangement
) : () -> NativePresentationOwner {
    override fun invoke(): NativePresentationOwner = checkNotNull(arrangement.sidebarSurface)
}
