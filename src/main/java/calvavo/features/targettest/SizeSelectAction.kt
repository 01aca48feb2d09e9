/*
 * Toggles the browser's size filter to the size at an index, then refreshes the browser so the
 * view uses the new filter.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.WeaponAPI

internal class SizeSelectAction(
    private val browser: TargetTestWeaponBrowser,
    private val sizes: List<WeaponAPI.WeaponSize>
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        val size = sizes[index]
        // Choosing the already selected size clears the size filter
        browser.size =
            if (size == browser.size) null else size
        // refresh runs after the field changes, so it sees the new value; for example, choosing
        // SMALL twice leaves the size null.
        browser.refresh()
    }
}
