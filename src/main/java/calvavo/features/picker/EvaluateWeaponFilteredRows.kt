/*
 * Reports how many weapon specs survived filtering, as a one-entry map keyed filteredRows.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI

private class EvaluateWeaponFilteredRows(
    private val matches: List<WeaponSpecAPI>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("filteredRows" to matches.size)
}
