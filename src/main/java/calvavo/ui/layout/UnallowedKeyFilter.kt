/*
 * A predicate that is true for any key outside the exact allowed set given at construction.
 */
package calvavo.ui.layout

internal class UnallowedKeyFilter(private val allowed: Set<String>) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = key !in allowed
}
