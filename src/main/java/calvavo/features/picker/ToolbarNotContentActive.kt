/*
 * Always-false predicate that ToolbarPublisher puts back into the shared content-active slot once
 * publishing ends.
 */
package calvavo.features.picker

internal object ToolbarNotContentActive : () -> Boolean {
    override fun invoke(): Boolean = false
}
