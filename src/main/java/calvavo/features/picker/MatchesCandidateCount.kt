/*
 * Reports how many weapon specs were considered before filtering, as a one-entry map keyed
 * candidates.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI

private class MatchesCandidateCount(
    private val specs: List<WeaponSpecAPI>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("candidates" to specs.size)
}
