/*
 * Lease for faction dialog content. When an inner lease is supplied, activation calls are
 * forwarded to it; otherwise deactivate uses the deactivate callback, and both activate and
 * reactivate use the reactivate callback.
 */
package calvavo.ui.dialogs

import calvavo.api.ui.UiContentLease

class FactionDialogLease(
    override val contentHeight: Float,
    private val deactivateContent: () -> Unit,
    private val reactivateContent: () -> Unit,
    private val publishedContent: () -> Unit = {},
    private val content: UiContentLease? = null
) : UiContentLease {
    override fun setEnabled(enabled: Boolean) {
        content?.setEnabled(enabled)
    }

    override fun activate() {
        content?.activate() ?: reactivateContent()
    }

    override fun deactivate() {
        content?.deactivate() ?: deactivateContent()
    }

    override fun reactivate() {
        content?.reactivate() ?: reactivateContent()
    }

    // Unlike the other calls, which pick either the inner lease or a callback, published always
    // runs both, inner lease first.
    override fun published() {
        content?.published()
        publishedContent()
    }

    override fun close() = Unit
}
