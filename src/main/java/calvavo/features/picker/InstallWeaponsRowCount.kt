/*
 * Reports the number of ordered weapon rows as a one-entry map keyed rows.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI

private class InstallWeaponsRowCount(
    private val ordered: List<WeaponSpecAPI>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("rows" to ordered.size)
}
