/*
 * Identifies a palette by its name alone, and data-class equality makes styles with the same name
 * equal.
 */
package calvavo.ui.style

/** A user-selectable color palette. */
data class UiColorStyle(val name: String) {
    companion object {
        val VANILLA = UiColorStyle("VANILLA")
        val SIGNAL = UiColorStyle("SIGNAL")
        val BASTION = UiColorStyle("BASTION")
        val COVENANT = UiColorStyle("COVENANT")
        val STARVEIL = UiColorStyle("STARVEIL")

        /**
         * Trims and uppercases the input and maps "COLOR_A" to "STARVEIL".
         * ColorDefinitions.resolvePalette then picks the final name, and a null input reaches it
         * as null.
         */
        fun parse(value: String?): UiColorStyle {
            val normalized = value?.trim()?.uppercase()
            val requested = if (normalized == "COLOR_A") "STARVEIL" else normalized
            return UiColorStyle(ColorDefinitions.resolvePalette(requested))
        }
    }
}
