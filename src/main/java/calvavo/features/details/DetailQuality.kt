/*
 * How reliable a displayed detail value is: read directly (EXACT), computed from other values
 * (DERIVED), shaped by a weapon's own script (CUSTOM_BEHAVIOR), or not available. The public
 * StatisticQuality mirrors these names.
 */
package calvavo.features.details

enum class DetailQuality {
    EXACT,
    DERIVED,
    CUSTOM_BEHAVIOR,
    UNAVAILABLE,
}
