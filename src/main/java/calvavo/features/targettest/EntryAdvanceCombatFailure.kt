/*
 * One-argument callback that records a failure message on the return ticket, then invalidates its
 * gate.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Lambda

internal class EntryAdvanceCombatFailure(
    private val returnTicket: TargetTestRefit.ReturnTicket,
) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) {
        returnTicket.failure = it
        // The message is stored first, so it is already set when the gate is invalidated.
        returnTicket.gate.invalidate()
    }
}
