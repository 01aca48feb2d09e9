/*
 * Constant false predicate that PreparePageTreeReset assigns to plugin.bodyQualified when it
 * resets a page.
 */
package calvavo.features.details

internal object BodyQualifiedReset : () -> Boolean {
    override fun invoke(): Boolean = false
}
