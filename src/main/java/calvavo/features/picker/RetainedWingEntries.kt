/*
 * Supplies the wing entries, reusing retained ones when given and otherwise reading them from the
 * frame's list, then writes their count into the shared counter.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import kotlin.jvm.internal.Ref

internal class RetainedWingEntries(
    private val retainedEntries: List<NativePicker.Entry<FighterWingSpecAPI>>?,
    private val frame: NativePicker.Frame,
    private val candidateCount: Ref.IntRef
) : () -> List<NativePicker.Entry<FighterWingSpecAPI>> {
    /**
     * The count is set as a side effect, so CandidateRowsCount reports whatever the counter held
     * before unless this runs first.
     */
    override fun invoke(): List<NativePicker.Entry<FighterWingSpecAPI>> = (
        retainedEntries ?: NativePicker.entries(frame.list, FighterWingSpecAPI::class.java)
    ).also { candidateCount.element = it.size }
}
