/*
 * Predicate that defers to the tree's qualified() on every call.
 */
package calvavo.ui.controls

internal class QualifiedProbe(private val receiver: ModSourceTree) : () -> Boolean {
    override fun invoke(): Boolean = receiver.qualified()
}
