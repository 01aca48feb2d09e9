/*
 * Tells whether the size at an index passes the browser's size filter. When no size is chosen,
 * every index passes; an out-of-range index throws.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.WeaponAPI

internal class SizeMatchFilter(
    private val browser: TargetTestWeaponBrowser,
    private val sizes: List<WeaponAPI.WeaponSize>
) : Function1<Int, Boolean> {
    override fun invoke(index: Int): Boolean {
        return browser.size == null || browser.size == sizes[index]
    }
}
