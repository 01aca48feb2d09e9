/*
 * Holds the tallies of one air test run and derives intercept rates, a printable ratio and a flat
 * field map from them. Rates divide by observed packets, not by all packets, and each rate is null
 * when nothing was observed. The nested attacks result is flattened into the map through its own
 * fields call.
 */
package calvavo.features.targettest

import java.util.Locale

import kotlin.collections.mapOf

internal data class TargetTestAirResult(
    val packets: Int,
    val observed: Int,
    val destroyed: Int,
    val leaked: Int,
    val unresolved: Int,
    val pending: Int,
    val attacks: TargetTestAirResult? = null,
    val preventedLaunches: Int = 0,
    val attackDamage: Double = 0.0,
    val candidateInterceptors: Int = 0,
    val destroyedAfterLeak: Int = 0,
    val withdrawn: Int = 0,
    val observationTimedOut: Boolean = false
) {
    val interceptPercent: Double? get() = if (observed > 0) destroyed.toDouble() / observed * 100.0 else null
    /** Destructions after a leak, counted at most once per leaked packet. */
    val lateInterceptions: Int get() = destroyedAfterLeak.coerceIn(0, leaked)
    /**
     * Late interceptions are added, then the sum is capped at observed so the rate never passes
     * 100; e.g. 3 destroyed, 2 late, 4 observed gives 100.0.
     */
    val includingLatePercent: Double? get() = if (observed > 0) {
        (destroyed + lateInterceptions).coerceAtMost(observed).toDouble() / observed * 100.0
    } else null

    /**
     * The count and the percent both follow includeLate. For example, 2 destroyed, 1 late and 4
     * observed give "3 / 4 = 75.0%". Locale.ROOT keeps the dot as the decimal separator.
     */
    fun ratio(includeLate: Boolean = false): String? = if (observed > 0) {
        val count = if (includeLate) (destroyed + lateInterceptions).coerceAtMost(observed) else destroyed
        val percent = if (includeLate) includingLatePercent else interceptPercent
        "$count / $observed = ${"%.1f%%".format(Locale.ROOT, percent)}"
    } else null

    fun fields(): Map<String, Any?> = mapOf(
        "includingLatePercent" to includingLatePercent,
        "lateInterceptions" to lateInterceptions,
        "interceptPercent" to interceptPercent,
        "packets" to packets, "observed" to observed,
        "destroyed" to destroyed, "leaked" to leaked,
        "unresolved" to unresolved, "pending" to pending,
        "withdrawn" to withdrawn,
        "observationTimedOut" to observationTimedOut,
        "attacks" to attacks?.fields(),
        "preventedLaunches" to preventedLaunches,
        "attackDamage" to attackDamage,
        "candidateInterceptors" to candidateInterceptors,
        "destroyedAfterLeak" to destroyedAfterLeak
    )
}
