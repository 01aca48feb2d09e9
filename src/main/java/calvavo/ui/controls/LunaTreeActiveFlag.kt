/*
 * Exposes the shared active flag as a predicate, read on each call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class LunaTreeActiveFlag(private val active: Ref.BooleanRef) : () -> Boolean {
    override fun invoke(): Boolean = active.element
}
