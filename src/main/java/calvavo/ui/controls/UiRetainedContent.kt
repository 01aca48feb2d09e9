/*
 * Extends external content with a two-step update: first a check of whether a lease, revision and
 * budget permit an update, then preparation of the resulting change.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiExternalContent

internal interface UiRetainedContent : UiExternalContent {
    fun allowsUpdate(
        lease: UiContentLease,
        revision: Long,
        budget: UiBudget,
    ): Boolean
    fun prepareUpdate(
        lease: UiContentLease,
        revision: Long,
        budget: UiBudget,
    ): UiPreparedChange
}
