/*
 * One-argument callback that stores a successful comparison result on the shared return ticket.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Lambda

internal class EntryAdvanceCombatSuccess(
    private val returnTicket: TargetTestRefit.ReturnTicket,
) : Lambda<Unit>(1), (TargetTestComparisonResult) -> Unit {
    override fun invoke(it: TargetTestComparisonResult) {
        returnTicket.result = it
    }
}
