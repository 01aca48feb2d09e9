/*
 * Always-false predicate that EditorPublisher puts back into the shared content-active slot once
 * publishing ends.
 */
package calvavo.features.picker

internal object EditorNotContentActive : () -> Boolean {
    override fun invoke(): Boolean = false
}
