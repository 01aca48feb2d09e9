/*
 * Orders map rows by their integer "identity" entry; a missing or non-Int entry makes the cast
 * throw.
 */
package calvavo.ui.controls

internal class IdentityComparator<T> : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int = compareValues(a["identity"] as Int, b["identity"] as Int)
}
