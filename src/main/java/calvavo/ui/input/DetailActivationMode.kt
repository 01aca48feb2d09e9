/*
 * Names the three ways the detail overlay can be triggered and parses a stored setting into one of
 * them.
 */
package calvavo.ui.input

/** Selects how one privileged target-detail overlay is summoned. */
enum class DetailActivationMode {
    /** Show while Alt is held; release closes it. */
    HOLD_ALT,

    /** Each new Alt press toggles the overlay. */
    TOGGLE_ALT,

    /** Disables this overlay. */
    DISABLED;

    /**
     * For example, "toggle_alt" gives TOGGLE_ALT, while null or a misspelling gives HOLD_ALT.
     */
    companion object {
        /** Accepts the enum's name case-insensitively; anything else falls back to [HOLD_ALT]. */
        fun parse(value: String?): DetailActivationMode =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: HOLD_ALT
    }
}
