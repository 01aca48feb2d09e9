/*
 * Hashes by object identity, ignoring equals and hashCode overrides; null hashes to zero.
 */
package calvavo.features.details

internal object IdentityHashCodeOf : (Any?) -> Int {
    override fun invoke(value: Any?): Int = System.identityHashCode(value)
}
