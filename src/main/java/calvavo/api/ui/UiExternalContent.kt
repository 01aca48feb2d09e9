/*
 * Supplies content through prepare, which returns a lease. Width-based measurement is optional and
 * throws unless overridden.
 */
package calvavo.api.ui

// External content supplier with optional pure layout measurement.
fun interface UiExternalContent {

    /**
     * Pure width-to-height measurement. Suppliers that cannot measure purely keep the
     * default, which rejects the call.
     */
    fun measure(width: Float, contentRevision: Long): Float =
        throw IllegalStateException("ui_content_not_pure")

    /**
     * Returns the lease for content built within the given preparation context.
     */
    fun prepare(context: UiContentPreparation): UiContentLease
}
