/*
 * Holds a single volatile revision marking the press the picker has claimed, and tells hull
 * resolution whether it may proceed for a given press and mode.
 */
package calvavo.ui.input

/**
 * Cross-widget guard for the single hull target. The picker claims a press revision, and while it owns that revision
 * hull resolution is refused.
 */
internal object DetailTargetOwnership {
    /** Revision currently claimed by the picker, or [Long.MIN_VALUE] when unclaimed. */
    @Volatile
    private var pickerRevision: Long = Long.MIN_VALUE

    /**
     * Only the first claim of a revision succeeds. Claiming a different revision silently replaces
     * the previous claim without a release.
     */
    fun claimPicker(revision: Long): Boolean =
        if (pickerRevision == revision) {
            false
        } else {
            pickerRevision = revision
            true
        }

    fun pickerOwns(revision: Long): Boolean = pickerRevision == revision

    /**
     * A release carrying a stale revision is ignored, so it cannot clear a newer claim.
     */
    fun releasePicker(revision: Long) {
        if (pickerRevision == revision) pickerRevision = Long.MIN_VALUE
    }

    /** A revision owned by the picker never resolves the hull; otherwise the mode decides. */
    fun hullMayResolve(mode: DetailActivationMode, altHeld: Boolean, revision: Long): Boolean =
        if (pickerOwns(revision)) false
        else when (mode) {
            // In hold mode, the hull resolves only while Alt is still held.
            DetailActivationMode.HOLD_ALT -> altHeld
            DetailActivationMode.TOGGLE_ALT -> true
            DetailActivationMode.DISABLED -> false
        }

}
