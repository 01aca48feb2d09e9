/*
 * Four-argument function object that passes a String, an ItemActionKind, an input event and a
 * Boolean callback unchanged and in order to the MountedItemView's queueTable, returning its
 * Boolean.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.api.ui.ItemActionKind

private class MountedItemViewPaintTableNextQueue(private val receiver: MountedItemView) : (String, ItemActionKind, InputEventAPI, () -> Boolean) -> Boolean {
    override fun invoke(
        p1: String,
        p2: ItemActionKind,
        p3: InputEventAPI,
        p4: () -> Boolean,
    ): Boolean = receiver.queueTable(p1, p2, p3, p4)
}
