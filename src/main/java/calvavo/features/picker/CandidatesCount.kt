/*
 * Reports the number of wing specs as a single-entry map under the candidates key.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class CandidatesCount(
    private val specs: List<FighterWingSpecAPI>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("candidates" to specs.size)
}
