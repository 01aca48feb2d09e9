/*
 * Swaps a fragment slot from its old fragment to the staged candidate on commit. If commit never
 * ran, close discards the candidate instead.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

class FragmentSlotChange internal constructor(
    private val committed: Ref.BooleanRef,
    private val slot: UiTreeNativeBackend.FragmentSlot,
    private val old: UiTreeNativeBackend.Fragment,
    private val candidate: UiTreeNativeBackend.Fragment,
) : UiPreparedChange {
    override fun commit() {
        // Commit runs at most once: a second call fails this check. Once the flag is set, close
        // does nothing.
        check(!committed.element)
        committed.element = true
        // The old fragment stays tracked as retired until the candidate is active, then it is closed.
        slot.retired.add(old)
        // current is cleared while the old fragment retires, and set to the candidate only after
        // that.
        slot.current = null
        old.resources.retire()
        slot.current = candidate
        slot.staged = null
        candidate.content?.activate()
        old.resources.close()
        slot.retired.remove(old)
    }

    override fun close() {
        if (!committed.element) {
            candidate.resources.close()
            slot.staged = null
        }
    }
}
