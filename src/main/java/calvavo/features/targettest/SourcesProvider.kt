/*
 * Returns the browser's source list, reading browser.sources afresh on every call.
 */
package calvavo.features.targettest

import calvavo.sources.ModSource

internal class SourcesProvider(
    private val browser: TargetTestWeaponBrowser
) : Function0<List<ModSource>> {
    override fun invoke(): List<ModSource> {
        return browser.sources
    }
}
