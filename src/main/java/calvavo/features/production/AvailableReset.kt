/*
 * Callback that clears the shared available flag by setting it to false.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

private class AvailableReset(private val available: Ref.BooleanRef) : () -> Unit {
    override fun invoke() { available.element = false }
}
