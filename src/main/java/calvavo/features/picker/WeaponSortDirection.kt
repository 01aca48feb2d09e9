/*
 * Holds the two weapon sort directions. help looks up localized text from each direction's key on
 * every read, and reversed flips one direction to the other.
 */
package calvavo.features.picker

import calvavo.localization.I18n

/** Sort direction for the weapon picker. */
enum class WeaponSortDirection(private val helpKey: String) {
    ASCENDING("sort.ascendingHelp"),
    DESCENDING("sort.descendingHelp");

    val help: String
        get() = I18n.text(helpKey)

    fun reversed(): WeaponSortDirection =
        if (this == ASCENDING) DESCENDING else ASCENDING
}
