/*
 * Field reader that returns a field's value from one object, or null if the read throws, and bumps
 * counts[1] on each attempt.
 */
package calvavo.features.picker

import calvavo.game.ui.GameAccess

/** Read fields from the current object while counting field reads. */
internal class ReadFieldOrNull(
    private val counts: IntArray?,
    private val scope: SequenceScope<Any>,
    private val value: Any,
) : (GameAccess.FieldSlot) -> Any? {
    override fun invoke(slot: GameAccess.FieldSlot): Any? {
        // Index 1 tallies field reads, and nativeObjectWalk uses index 0 for visited nodes.
        if (counts != null) counts[1] += 1
        return try {
            slot.get(value)
        } catch (_: Throwable) {
            null
        }
    }
}
