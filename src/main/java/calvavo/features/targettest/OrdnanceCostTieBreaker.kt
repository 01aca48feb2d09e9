/*
 * Wraps another comparator and only consults ordnance point cost, highest first, when the wrapped
 * order reports a tie.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSpecAPI

internal class OrdnanceCostTieBreaker<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        // Any non-zero result from the wrapped comparator wins outright.
        if (primary != 0) return primary
        @Suppress("DEPRECATION")
        return compareValues(
            (b as WeaponSpecAPI).getOrdnancePointCost(null, null),
            (a as WeaponSpecAPI).getOrdnancePointCost(null, null),
        )
    }
}
