/*
 * Icon for a button, given as a path and a size that defaults to 20.
 */
package calvavo.api.ui

data class UiButtonIcon @JvmOverloads constructor(
    val path: String,
    val size: Float = 20f,
) {
    init {
        // Rejects a blank path, or a size that is NaN, infinite, zero or negative.
        require(
            path.isNotBlank() &&
                kotlin.math.abs(size) <= Float.MAX_VALUE &&
                size > 0f,
        ) { "ui_button_icon_invalid" }
    }
}
