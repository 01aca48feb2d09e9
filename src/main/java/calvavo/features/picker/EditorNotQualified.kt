/*
 * Always-false predicate that EditorPublisher puts back into the shared qualification slot once
 * publishing ends.
 */
package calvavo.features.picker

internal object EditorNotQualified : () -> Boolean {
    override fun invoke(): Boolean = false
}
