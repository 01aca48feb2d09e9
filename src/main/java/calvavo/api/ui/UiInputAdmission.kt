/*
 * Ranks input permission from ALLOWED to BLOCKED, and combine merges two levels.
 */
package calvavo.api.ui

enum class UiInputAdmission {
    ALLOWED,

    /** Preparation is still valid, but retained interaction is temporarily denied. */
    WITHHELD,

    /** Input is denied outright. */
    BLOCKED,
    ;

    companion object {
        @JvmStatic
        fun combine(parent: UiInputAdmission, local: UiInputAdmission): UiInputAdmission =
            when {
                // The stricter level always wins. For example, combine(ALLOWED, WITHHELD) gives
                // WITHHELD, and combine(WITHHELD, BLOCKED) gives BLOCKED.
                parent == BLOCKED || local == BLOCKED -> BLOCKED
                parent == WITHHELD || local == WITHHELD -> WITHHELD
                else -> ALLOWED
            }
    }
}
