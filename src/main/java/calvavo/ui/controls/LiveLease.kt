/*
 * Tracks one content lease's phase and forwards activate, reactivate, deactivate and published to
 * it only from matching phases. Each activation marks a publication pending, and the next
 * published call consumes it, so lease.published runs at most once per activation.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease
import calvavo.ui.controls.UiTreeNativeBackend.LeasePhase

// Drives a content lease through its activation phases.
internal class LiveLease(
    val key: String,
    val identity: String,
    val lease: UiContentLease
) {
    var phase: LeasePhase = LeasePhase.PREPARED
    /**
     * Set by each activation in reactivate and cleared only by published.
     */
    var publicationPending = false

    /**
     * From PREPARED or INACTIVE this does nothing, so repeated calls deactivate the lease only
     * once.
     */
    fun deactivate() {
        if (phase == LeasePhase.ACTIVE || phase == LeasePhase.ACTIVATING) {
            lease.deactivate()
            phase = LeasePhase.INACTIVE
        }
    }

    /**
     * PREPARED uses lease.activate and INACTIVE uses lease.reactivate; ACTIVE and ACTIVATING are
     * left untouched.
     */
    fun reactivate() {
        when (phase) {
            LeasePhase.PREPARED -> {
                phase = LeasePhase.ACTIVATING
                lease.activate()
                phase = LeasePhase.ACTIVE
                publicationPending = true
            }

            LeasePhase.INACTIVE -> {
                phase = LeasePhase.ACTIVATING
                lease.reactivate()
                phase = LeasePhase.ACTIVE
                publicationPending = true
            }

            else -> Unit
        }
    }

    fun published() {
        if (phase == LeasePhase.ACTIVE && publicationPending) {
            publicationPending = false
            lease.published()
        }
    }
}
