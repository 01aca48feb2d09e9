/*
 * Supplies the sidebar presentation owner of a prepared weapon page arrangement, read when
 * invoked; null until the page is published.
 */
package calvavo.features.picker

import calvavo.game.ui.NativePresentationOwner

internal class InstallWeaponsSidebarSurface(
    private val arrangement: PickerPageArrangement
) : () -> NativePresentationOwner? {
    override fun invoke(): NativePresentationOwner? = arrangement.sidebarSurface
}
