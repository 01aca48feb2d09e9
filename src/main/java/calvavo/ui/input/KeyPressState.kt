/*
 * Tracks which key codes are held, and counts fresh presses in revision.
 */
package calvavo.ui.input

class KeyPressState {
    private val down = mutableSetOf<Int>()

    var revision = 0L
        private set

    fun accept(input: KeyInput): Boolean = when (input.edge) {
        KeyEdge.UP -> {
            down.remove(input.code)
            false
        }
        // A repeat, or a second down with no up in between, is ignored, so revision rises once per
        // real press. Reset clears held keys but leaves revision unchanged.
        KeyEdge.DOWN -> if (!input.repeat && down.add(input.code)) {
            revision++
            true
        } else {
            false
        }
    }

    fun held(vararg codes: Int): Boolean =
        codes.any { it in down }

    fun reset() {
        down.clear()
    }

    fun release(vararg codes: Int) {
        codes.forEach(down::remove)
    }
}
