/*
 * Supplies measurement statistics for a browser: its entry count under rows and its kind's ordinal
 * under kind.
 */
package calvavo.features.targettest

internal class CatalogStatsProvider(
    private val browser: TargetTestTargetBrowser
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf(
        "rows" to browser.entries.size,
        "kind" to browser.kind.ordinal
    )
}
