/*
 * Always-false predicate that ToolbarPublisher puts back into the shared qualification slot once
 * publishing ends.
 */
package calvavo.features.picker

internal object ToolbarNotQualified : () -> Boolean {
    override fun invoke(): Boolean = false
}
