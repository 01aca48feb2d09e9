/*
 * A shared predicate that ignores all state and always answers true.
 */
package calvavo.ui.controls

internal object AlwaysTrue : () -> Boolean { override fun invoke(): Boolean = true }
