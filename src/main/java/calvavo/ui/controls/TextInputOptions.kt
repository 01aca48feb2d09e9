/*
 * Holds one text input's settings: a positive length cap plus optional callbacks and flags.
 */
package calvavo.ui.controls

internal data class TextInputOptions(
    val maxLength: Int,
    val fontRole: String = "body",
    val confirm: (() -> Unit)? = null,
    val cancel: (() -> Unit)? = null,
    val confirmOnEnter: Boolean = true,
    val showClear: Boolean = false,
    val navigate: ((Int) -> Unit)? = null,
    val escapeKeepsFocus: Boolean = false,
    val retainFocusAt: ((Float, Float) -> Boolean)? = null,
    val consumeUnhandledKeys: Boolean = false,
) {
    init {
        // Throws IllegalArgumentException when maxLength is zero or negative.
        require(maxLength > 0)
    }
}
