/*
 * Turns one game input event into a key code, a press or release edge, a repeat flag and a
 * modifier bitmask.
 */
package calvavo.ui.input

import com.fs.starfarer.api.input.InputEventAPI

data class KeyInput(
    val code: Int,
    val edge: KeyEdge,
    val repeat: Boolean = false,
    val modifiers: Int = 0
) {
    companion object {
        const val CTRL = 1
        const val ALT = 2
        const val SHIFT = 4

        fun read(event: InputEventAPI): KeyInput? {
            // Consumed events, and events that are neither key down nor key up, give null.
            if (event.isConsumed) return null

            val edge = when {
                event.isKeyDownEvent -> KeyEdge.DOWN
                event.isKeyUpEvent -> KeyEdge.UP
                else -> return null
            }

            // Holding Ctrl and Shift gives 1 or 4 = 5.
            val modifiers =
                (if (event.isCtrlDown) CTRL else 0) or
                    (if (event.isAltDown) ALT else 0) or
                    (if (event.isShiftDown) SHIFT else 0)

            return KeyInput(event.eventValue, edge, event.isRepeat, modifiers)
        }
    }
}
