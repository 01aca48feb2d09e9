/*
 * Turns each frame's Alt state and press revision into acquire or dismiss commands. The caller
 * then reports the outcome through shown and dismiss, so active follows whether the overlay is
 * really displayed. In hold mode while inactive, a new press starts a short burst of acquire
 * requests. The burst ends when Alt is released or the overlay is shown. discardInput feeds a
 * revision to the press tracker without acting on it.
 */
package calvavo.ui.input

/**
 * Detail-gesture coordinator. Turns Alt state and press revisions into acquire/dismiss commands for the detail overlay.
 */
class DetailActivation(
    private val mode: DetailActivationMode,
    initialRevision: Long = CtrlState.altPressRevision
) {
    var active: Boolean = false
        private set
    val pending: Boolean get() = attemptsRemaining > 0
    private val pressEdge = PressRevisionGesture(initialRevision)
    private var attemptsRemaining = 0
    private var retryDelay = 0f

    fun poll(altHeld: Boolean, revision: Long, amount: Float = 0f): DetailActivationUpdate {
        // The press tracker is fed on every poll, whatever the mode.
        val newPress = pressEdge.press(revision)
        if (mode == DetailActivationMode.HOLD_ALT && !active) {
            if (!altHeld) attemptsRemaining = 0
            else if (newPress) {
                // Retry target acquisition up to four times, 0.1 seconds apart, while Alt stays held.
                attemptsRemaining = 4
                retryDelay = 0f
            }
            if (pending) {
                // Only positive finite frame times count down the delay. The first request fires
                // at once because the delay starts at 0. With amount 0.05, the next request fires
                // two polls later: 0.10, then 0.05, then 0.0.
                retryDelay -= amount.takeIf { it.isFinite() && it > 0f } ?: 0f
                if (retryDelay <= 0f) {
                    attemptsRemaining--
                    retryDelay = 0.10f
                    return DetailActivationUpdate(acquireTarget = true)
                }
            }
            return DetailActivationUpdate()
        }
        // In HOLD_ALT this is reached only while active, so a release dismisses the overlay and a
        // fresh press while held re-acquires the target.
        return when (mode) {
            DetailActivationMode.HOLD_ALT -> DetailActivationUpdate(
                acquireTarget = newPress && altHeld,
                dismiss = active && !altHeld
            )
            DetailActivationMode.TOGGLE_ALT -> when {
                !newPress -> DetailActivationUpdate()
                active -> DetailActivationUpdate(dismiss = true)
                else -> DetailActivationUpdate(acquireTarget = true)
            }
            DetailActivationMode.DISABLED -> DetailActivationUpdate(dismiss = active)
        }
    }

    fun discardInput(revision: Long) {
        attemptsRemaining = 0
        retryDelay = 0f
        // The result is ignored here; the retry burst is cancelled separately above.
        pressEdge.press(revision)
    }

    fun shown() {
        active = true
        attemptsRemaining = 0
    }

    fun dismiss() {
        active = false
        attemptsRemaining = 0
    }
}
