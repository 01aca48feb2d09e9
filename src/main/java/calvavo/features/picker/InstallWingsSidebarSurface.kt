/*
 * Supplies the sidebar presentation owner of a prepared wing page arrangement; InstallWingsInspect
 * builds it. Null until the page is published.
 */
package calvavo.features.picker

import calvavo.game.ui.NativePresentationOwner

internal class InstallWingsSidebarSurface(
    private val arrangement: PickerPageArrangement
) : () -> NativePresentationOwner? {
    override fun invoke(): NativePresentationOwner? = arrangement.sidebarSurface
}
