/*
 * Reloads the blacklist and favorite ids into state before calling refresh, so the redraw sees the
 * current marks.
 */
package calvavo.features.hullmod

internal class RefreshAction(
    private val state: HullModState,
    private val refresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.blacklistedIds = HullModPreferences.blacklistIds
        state.favoriteIds = HullModPreferences.favoriteIds
        refresh()
    }
}
