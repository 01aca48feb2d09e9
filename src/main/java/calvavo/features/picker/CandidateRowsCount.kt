/*
 * Reports the candidate row count as a single-entry map, reading the shared counter only when
 * invoked.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref

internal class CandidateRowsCount(
    private val candidateCount: Ref.IntRef
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("candidateRows" to candidateCount.element)
}
