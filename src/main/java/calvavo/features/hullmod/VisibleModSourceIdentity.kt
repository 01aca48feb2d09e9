/*
 * Maps each source string to itself, unchanged.
 */
package calvavo.features.hullmod

internal object VisibleModSourceIdentity : (String) -> String {
    override fun invoke(it: String): String = it
}
