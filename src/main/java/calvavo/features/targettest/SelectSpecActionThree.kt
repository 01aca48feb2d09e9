/*
 * Selects the weapon spec captured at construction on the browser each time this action is
 * invoked.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSpecAPI

internal class SelectSpecActionThree(
        private val browser: TargetTestWeaponBrowser,
        private val spec: WeaponSpecAPI
) : () -> Unit {
    override fun invoke() {
        browser.select(spec)
    }
}
