/*
 * Groups weapon detail rows under one title key, keeping the rows in list order.
 */
package calvavo.features.details

data class WeaponDetailSection(
    val titleKey: String,
    val rows: List<WeaponDetailRow>,
)
