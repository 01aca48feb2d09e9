/*
 * Callback contract for a faction card: reports activity and receives selected ids.
 */
package calvavo.api.dialogs

import calvavo.api.ui.UiContentOwner

interface FactionCardOwner : UiContentOwner {
    override fun isContentActive(): Boolean
    fun selected(id: String)
}
