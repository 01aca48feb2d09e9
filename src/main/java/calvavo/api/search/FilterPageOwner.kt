/*
 * Defines the page contract for receiving filter result snapshots.
 */
package calvavo.api.search

import calvavo.api.ui.UiContentOwner

/** Page receiving structured selection results. */
interface FilterPageOwner : UiContentOwner {
    /**
     * Implementers must supply this themselves.
     */
    override fun isContentActive(): Boolean

    fun resultsChanged(result: FilterSnapshot)
}
