/*
 * Supplies the browser's current source list on demand, reading browser.sources anew at every
 * call.
 */
package calvavo.features.targettest


import calvavo.sources.ModSource

internal class TargetTestSourcesProvider(
    private val browser: TargetTestTargetBrowser,
) : Function0<List<ModSource>> {
    override fun invoke(): List<ModSource> = browser.sources
}
