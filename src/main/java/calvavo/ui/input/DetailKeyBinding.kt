/*
 * Checks a configured detail key code and matches incoming key codes against a binding.
 */
package calvavo.ui.input

/** Target-detail key binding. */
object DetailKeyBinding {
    const val DEFAULT = 56

    /** Returns [key] when it is a usable key code, otherwise [DEFAULT]. */
    fun normalize(key: Int?): Int = when {
        key == null || key !in 0 until 256 -> DEFAULT
        // Escape, both Ctrl keys and both Shift keys are reserved.
        key in listOf(1, 29, 157, 42, 54) -> DEFAULT
        // A key that InputActions reports as conflicting also falls back to the default.
        InputActions.detailConflicts(key).isNotEmpty() -> DEFAULT
        else -> key
    }

    /**
     * A binding of 0 never matches any key.
     */
    fun matches(binding: Int, key: Int): Boolean =
        binding != 0 && key in InputActions.detailCodes(binding)
}
