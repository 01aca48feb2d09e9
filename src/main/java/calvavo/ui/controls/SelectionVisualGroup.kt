/*
 * Passes each member's selected value to its apply callback, but only when those values or the
 * group's extra inputs differ from what the last complete sync applied.
 */
package calvavo.ui.controls

internal class SelectionVisualGroup<T>(private val inputs: () -> List<Any?> = { emptyList() }) {
    private class Member<T>(val selected: () -> T, val apply: (T) -> Unit)

    private val members = mutableListOf<Member<T>>()
    // Null forces the next sync to reapply; adding, removing and invalidate all reset it.
    private var applied: List<T>? = null
    private var appliedInputs: List<Any?>? = null

    fun add(
        selected: () -> T,
        apply: (T) -> Unit
    ): AutoCloseable {
        val member = Member(selected, apply)
        members.add(member)
        applied = null
        return object : AutoCloseable {
            override fun close() {
                if (members.remove(member)) {
                    applied = null
                }
            }
        }
    }

    fun invalidate() {
        applied = null
    }

    fun sync(): Boolean {
        val snapshot = members.toList()
        val next = snapshot.map { it.selected.invoke() }
        val nextInputs = inputs.invoke().toList()
        if (next == applied && nextInputs == appliedInputs) {
            return false
        }
        // Cleared first so that an apply callback that adds or removes members, or throws, leaves
        // the group dirty.
        applied = null
        snapshot.zip(next).forEach { (member, selected) ->
            if (member in members) {
                member.apply.invoke(selected)
            }
        }
        // Results are cached only if membership stayed the same during the applies; otherwise the
        // next sync runs again.
        if (snapshot == members) {
            applied = next
            appliedInputs = nextInputs
        }
        return true
    }
}
