/*
 * Two selection modes that can be parsed leniently from text.
 */
package calvavo.sources

enum class HullModSourceSelectionMode {
    EXCLUSIVE,
    COMBINED;

    companion object {
        fun parse(value: String?): HullModSourceSelectionMode {
            // Matches trimmed names without regard to case, and null, blank or unknown text yields
            // EXCLUSIVE.
            return entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: EXCLUSIVE
        }
    }
}
