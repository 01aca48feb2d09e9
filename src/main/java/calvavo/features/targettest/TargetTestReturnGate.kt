/*
 * Combines two one-way flags set by entered and invalidate; once a flag is set, nothing here
 * clears it.
 */
package calvavo.features.targettest

/** Tracks combat entry and invalidation to decide when returning is allowed. */
internal class TargetTestReturnGate {
    private var enteredCombat = false
    private var invalidated = false

    fun entered() {
        enteredCombat = true
    }

    fun invalidate() {
        invalidated = true
    }

    fun canReturn(sameOriginState: Boolean): Boolean =
        (enteredCombat || invalidated) && sameOriginState

    /**
     * Release needs no combat entry and an explicit false, so a null argument yields false.
     */
    fun canReleaseFailedLaunch(transitionRequested: Boolean?): Boolean =
        !enteredCombat && transitionRequested == false
}
