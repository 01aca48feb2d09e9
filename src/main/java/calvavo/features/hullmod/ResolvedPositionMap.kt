/*
 * Reports the shared flag as a one-entry map, read at call time: resolved maps to 1 when the flag
 * is true and 0 otherwise.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref

internal class ResolvedPositionMap(
    private val resolvedPosition: Ref.BooleanRef
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf(
        "resolved" to if (resolvedPosition.element) 1 else 0
    )
}
