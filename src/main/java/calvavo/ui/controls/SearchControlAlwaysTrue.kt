/*
 * A predicate that ignores all state and always answers true.
 */
package calvavo.ui.controls

private object SearchControlAlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
