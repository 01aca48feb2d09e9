/*
 * Two panel modes, parsed case-insensitively from text, with ENHANCED as the fallback for null,
 * blank or unknown values.
 */
package calvavo.configuration

enum class PanelTakeoverMode {
    ENHANCED,
    VANILLA;

    companion object {
        fun parse(value: String?): PanelTakeoverMode =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: ENHANCED

        /**
         * A non-null current value always wins, even if unrecognized; only its absence consults
         * legacyStyle.
         */
        fun migrateHullmod(current: String?, legacyStyle: String?): PanelTakeoverMode =
            when {
                current != null -> parse(current)
                legacyStyle.equals("Vanilla", ignoreCase = true) -> VANILLA
                else -> ENHANCED
            }
    }
}
