/*
 * Builds a diagnostics map from the scan counters, read at the moment it is invoked.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref

internal class InstalledWingCounts(
    private val scannedRoots: Ref.IntRef,
    private val counts: IntArray?,
    private val bay: Int?,
) : () -> Map<String, Int> {
    /**
     * Missing counts report zero, and kind is 0 when no bay was given, else 1.
     */
    override fun invoke(): Map<String, Int> = mapOf(
        "scanRoots" to scannedRoots.element,
        "visitedNodes" to (counts?.get(0) ?: 0),
        "fieldReads" to (counts?.get(1) ?: 0),
        "kind" to if (bay == null) 0 else 1,
    )
}
