/*
 * Orders strings by their lowercase forms, so strings that differ only in case compare equal.
 */
package calvavo.features.hullmod

class CaseInsensitiveStringComparator<T> : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(
        a.lowercase(),
        b.lowercase()
    )
}
