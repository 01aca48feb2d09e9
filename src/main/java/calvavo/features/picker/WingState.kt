/*
 * Holds the wing picker's filter state: one enable flag per wing role, flags for manned and
 * unmanned wings, whether the source panel is open, and the favorite wing ids. The accepts methods
 * read these flags. clearFilters re-enables every flag after the base reset, and reset also drops
 * the favorites and the panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WingRole
import calvavo.search.Flag
import calvavo.search.PickerState
import calvavo.search.SearchInputState
import calvavo.search.SearchTags

class WingState : PickerState(false) {
    override fun createInput(): SearchInputState = SearchTags.inputState()

    private val roleFlags = WingRole.values().associateWith { Flag() }
    val manned = Flag()
    val unmanned = Flag()
    var sourcePanelOpen = false
    var favoriteWingIds = emptySet<String>()

    fun roleFlag(role: WingRole): Flag {
        return roleFlags.getValue(role)
    }

    /**
     * The single role shown, or null when every role (or several) is enabled; setting a role
     * enables only that role, null enables all.
     */
    var wingRole: WingRole?
        get() = if (roleFlags.values.all { it.isEnabled }) null else roleFlags.entries.singleOrNull { it.value.isEnabled }?.key
        set(value) {
            roleFlags.forEach { (role, flag) -> flag.isEnabled = value == null || role == value }
        }

    fun acceptsRole(role: WingRole): Boolean {
        // A role missing from the map counts as accepted.
        return roleFlags[role]?.isEnabled ?: true
    }

    fun acceptsManned(crewed: Boolean): Boolean {
        // Crewed wings pass only while manned is enabled, uncrewed ones only while unmanned is.
        return if (crewed) manned.isEnabled else unmanned.isEnabled
    }

    fun clearFilters() {
        super.reset()
        for (flag in roleFlags.values) {
            flag.isEnabled = true
        }
        manned.isEnabled = true
        unmanned.isEnabled = true
    }

    /**
     * Goes further than clearFilters by also emptying favorites and closing the source panel.
     */
    override fun reset() {
        clearFilters()
        favoriteWingIds = emptySet()
        sourcePanelOpen = false
    }
}
