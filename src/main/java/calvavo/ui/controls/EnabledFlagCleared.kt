/*
 * Callback that sets the shared enabled flag to false when invoked.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class EnabledFlagCleared(private val enabled: Ref.BooleanRef) : () -> Unit {
    override fun invoke() {
        enabled.element = false
    }
}
