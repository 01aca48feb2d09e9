/*
 * Declares content that the owner prepares into a lease.
 */
package calvavo.api.ui

interface UiManagedContent {

    fun prepare(context: UiContentPreparation): UiContentLease
}
