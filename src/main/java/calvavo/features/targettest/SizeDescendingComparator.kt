/*
 * Orders weapon specs from largest to smallest by comparing b's size ordinal against a's.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSpecAPI

internal class SizeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as WeaponSpecAPI).size.ordinal, (a as WeaponSpecAPI).size.ordinal)
}
