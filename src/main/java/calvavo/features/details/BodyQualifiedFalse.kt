/*
 * A shared predicate object that always answers false when invoked.
 */
package calvavo.features.details

internal object BodyQualifiedFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
