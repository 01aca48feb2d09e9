/*
 * Holds one row as a label key and a display value, with valueKey null unless given.
 */
package calvavo.features.details

data class WingDetailRow(
    val labelKey: String,
    val value: String,
    val valueKey: String? = null,
)
