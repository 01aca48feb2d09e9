/*
 * Describes a key trigger by code, edge and two modifier masks, one that must be held and one that
 * must be absent, and detects when two bindings could fire on the same input.
 */
package calvavo.ui.input

data class KeyBinding(
    val code: Int,
    val required: Int = 0,
    val forbidden: Int = 0,
    val edge: KeyEdge = KeyEdge.DOWN,
    val allowRepeat: Boolean = false
) {
    init {
        // Both masks fall in 0..7 (CTRL|ALT|SHIFT), and no modifier may be both required and
        // forbidden.
        require(
            code in 0..255 &&
                required in 0..(KeyInput.CTRL or KeyInput.ALT or KeyInput.SHIFT) &&
                forbidden in 0..(KeyInput.CTRL or KeyInput.ALT or KeyInput.SHIFT) &&
                required and forbidden == 0
        )
    }

    fun matches(input: KeyInput): Boolean =
        input.code == code &&
            input.edge == edge &&
            (allowRepeat || !input.repeat) &&
            input.modifiers and required == required &&
            input.modifiers and forbidden == 0

    /**
     * Tries all eight modifier combinations as non-repeat inputs. For example, one binding
     * requiring CTRL and another forbidding SHIFT overlap at modifiers 1.
     */
    fun overlaps(other: KeyBinding): Boolean =
        code == other.code &&
            edge == other.edge &&
            (0..0b111).any { modifiers ->
                matches(KeyInput(code, edge, modifiers = modifiers)) &&
                    other.matches(KeyInput(code, edge, modifiers = modifiers))
            }
}
