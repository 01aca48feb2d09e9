/*
 * Predicate that reads the requested-enabled flag through prepareNativeContentEnabled on each
 * call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class ContentEnabledProbe(private val requestedEnabled: Ref.BooleanRef) : () -> Boolean {
    override fun invoke(): Boolean = prepareNativeContentEnabled(requestedEnabled)
}
