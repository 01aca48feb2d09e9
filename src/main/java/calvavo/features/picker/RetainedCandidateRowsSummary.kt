/*
 * Returns a one-entry map holding the retained candidate row count, read fresh on each call.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private class RetainedCandidateRowsSummary(
    private val retained: RetainedPickerRows<FighterWingSpecAPI>,
) : () -> Map<String, Int> {

    override fun invoke(): Map<String, Int> {
        // Key is "candidateRows".
        return mapOf(
            "candidateRows" to retained.entries.size
        )
    }
}
