/*
 * Reports the number of ordered fighter wing rows as a one-entry map keyed rows.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private class InstallWingsOrderedRows(
    private val ordered: List<FighterWingSpecAPI>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("rows" to ordered.size)
}
