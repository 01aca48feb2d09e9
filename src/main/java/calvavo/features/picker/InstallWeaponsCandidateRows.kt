/*
 * Reports the shared IntRef's candidate count as a one-entry map keyed candidateRows, reading it
 * at call time.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref

private class InstallWeaponsCandidateRows(
    private val candidateCount: Ref.IntRef
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> =
        mapOf("candidateRows" to candidateCount.element)
}
