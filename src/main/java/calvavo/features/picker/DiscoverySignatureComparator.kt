/*
 * Orders values by System.identityHashCode, ignoring equals and content.
 */
package calvavo.features.picker

class DiscoverySignatureComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(System.identityHashCode(a), System.identityHashCode(b))
}
